package com.example.kawanishi_rfid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mellerix.scannersdk.Common.CommManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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

    /** Clicks a button of one screen and opens the screen it started, as the program joins itself. */
    public static <T extends Activity> T open(Activity from, int buttonId, Class<T> screen) throws InterruptedException {
        from.findViewById(buttonId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !screen.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError(screen.getSimpleName() + " was not started, but " + next);
        }
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        settle();
        return activity;
    }

    /** Runs what is due on the paused main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets AsyncTasks already started finish and delivers what they and others posted to the main thread. */
    public static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("AsyncTask still running");
        }
        idle();
    }

    /** The row view a list screen shows at this adapter position (after a measure/layout pass), or null. */
    public static View row(Activity list, int position) {
        RecyclerView rv = list.findViewById(R.id.casarealRecyclerView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The text of a view inside a row. */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger's touch on a view: down, then up. */
    public static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, 5, 5, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    /** The message of the dialog shown last (app or support AlertDialog). */
    public static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the dialog shown last. */
    public static void dialogButton(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        }
        idle();
    }

    /** A file on external storage, where the app keeps its log and reads input.csv. */
    public static File external(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /** The lines of a file on external storage (none if it is missing). */
    public static List<String> lines(String name) throws IOException {
        File f = external(name);
        return f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : List.of();
    }

    /** Presses the trigger and gives the listener thread of the key event time to run. */
    public void press() throws InterruptedException {
        scanner.pressTrigger();
        Thread.sleep(150);
    }

    /** Releases the trigger, likewise. */
    public void release() throws InterruptedException {
        scanner.releaseTrigger();
        Thread.sleep(150);
    }

    /**
     * Presses the trigger with the main thread held until the key listener has (re)opened the read
     * (the command with this prefix seen and its reply taken), so what that read reports is handled
     * after everything the listener sets on the press.
     */
    public void pressUntilOpened(String openCommand) throws InterruptedException {
        scanner.clearCommands();
        scanner.pressTrigger();
        if (scanner.waitForCommand(openCommand, 5000) == null) {
            throw new AssertionError(openCommand + " not sent on the trigger press");
        }
        Thread.sleep(300);
    }

    /** Lets the scanner go and resets what the app keeps process-wide, so the next start is new. */
    public void stop() throws Exception {
        if (BaseActivity.commScanner != null) {
            BaseActivity.commScanner.close();
        }
        BaseActivity.commScanner = null;
        ServiceParam.commScanner = null;
        if (main != null) {
            CommManager.removeAcceptStatusListener(main.get());
        }
        CommManager.endAccept();
        scanner.stop();
        if (server != null) {
            server.stop();
        }
        Field instance = LogManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ListViewActivity.light_flg = false;
        ListViewActivity.buttonType = null;
        ListViewActivity.dataList = null;
        ListViewActivity.adapter = null;
        ListViewActivity.uii = null;
        ListViewActivity.rfidSettings = null;
        ListViewActivity.scannerConnectedOnCreate = false;
        CustomTableLayout.activity = null;
        TagReadActivity.rfidSettings = null;
        MainActivity.dbHelper = null;
        MainActivity.logFileName = null;
        MainActivity.viewMode = "IsSearch";
        MainActivity.shortPowerLevel = 4;
        MainActivity.longPowerLevel = 30;
    }
}
