/*
 * Robolectric tests of the app's start. They cover claiming the scanner and warning on old
 * firmware, filling SystemData with the terminal identifier and managers, and clearing managers
 * when the server can't be reached. They also check that menu buttons and screens refuse to work
 * while no scanner is connected. Each test starts the app through the shared AppHarness field.
 */
package com.example.kawanishi_rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Start and connect; terminal identifier and managers from the system server. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    private final AppHarness app = new AppHarness();

    /**
     * Stopping after every test, even a failing one, keeps one test's started app and scanner from
     * reaching the next.
     */
    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    @Test
    public void startClaimsTheScannerAndWarnsOfOldFirmware() throws Exception {
        // The version is set before start so the scanner reports it when the app asks for info;
        // 1.02 is expected to be warned, while 1.03 in the next test is not.
        app.scanner.version = "Ver. 1.02";
        app.start(true).connectScanner();
        AppHarness.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);

        assertNotNull(MainActivity.dbHelper);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "logfile.txt").exists());
        assertTrue(app.scanner.commands().contains("GET_INFO"));
        assertEquals(AppHarness.SCANNER_NAME, BaseActivity.commScanner.getBTLocalName());
        // The expected text is E_MSG_VERSION_SP1 formatted with 1.02 alone, so the app must drop
        // the Ver. prefix of Ver. 1.02 before showing it.
        assertEquals(app.main.get().getString(R.string.E_MSG_VERSION_SP1, "1.02"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerFirmwareIsNotWarned() throws Exception {
        app.scanner.version = "Ver. 1.03";
        app.start(true).connectScanner();
        // There is no toast to wait for here: the sleep gives background work time to post one,
        // and idleUntil with an always-true condition lets anything already posted run before the
        // null check.
        Thread.sleep(300);
        AppHarness.idleUntil(() -> true, 0);

        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void identifierAndManagersArriveInSystemData() throws Exception {
        app.start(true);
        SystemData data = app.systemData();
        AppHarness.idleUntil(() -> SystemData.SYSTEMSTATUS_LDMANAG.equals(data.getSystemStatus()), 10000);

        assertEquals("T0000001", data.getRFIDIdentifer());
        assertEquals(3, (int) data.getManagerCount());
        assertArrayEquals(new String[]{"M002", "佐藤 花子"}, data.getManager(1));
    }

    @Test
    public void unreachableServerClearsTheManagersAndGoesOn() throws Exception {
        SystemData data = (SystemData) RuntimeEnvironment.getApplication();
        // Seeding one manager first means a count of zero afterwards shows the list was cleared,
        // not just never filled.
        data.setManager("M9,old");
        app.start(false);
        AppHarness.idleUntil(() -> data.getManagerCount() == 0, 10000);

        assertEquals("", data.getRFIDIdentifer());
        assertEquals(0, (int) data.getSystemStatus());
    }

    @Test
    public void menuButtonsRefuseWithoutAScanner() throws Exception {
        app.start(true);
        app.main.get().findViewById(R.id.IsSearch).performClick();

        assertEquals("SP1を接続してから押下してください", ShadowToast.getTextOfLatestToast());
        // No next started activity shows that the click stopped before opening any screen.
        assertNull(shadowOf(app.main.get()).getNextStartedActivity());
    }

    @Test
    public void screensOpenedWithoutAScannerSayNoConnectionGoBackAndLeaveNothingRunning() throws Exception {
        app.start(true);
        ActivityController<ListViewActivity> search = Robolectric.buildActivity(ListViewActivity.class,
                new Intent().putExtra("BUTTON_TYPE", "IsSearch").putExtra("LogFileName", "logfile.txt")).setup();
        assertEquals("SP1と接続されていません", ShadowToast.getTextOfLatestToast());
        search.get().findViewById(R.id.MenuBack).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(search.get()).getNextStartedActivity().getComponent().getClassName());
        search.pause().stop().destroy();
        // Idling two seconds and then finding no scheduled task shows that the destroyed list
        // screen left no repeating work on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // Resetting the toasts makes the next check see the registration screen's own warning and
        // not the one left by the list screen.
        ShadowToast.reset();
        TagReadActivity registration = Robolectric.buildActivity(TagReadActivity.class,
                new Intent().putExtra("LogFileName", "logfile.txt")).setup().get();
        assertEquals("SP1と接続されていません", ShadowToast.getTextOfLatestToast());
        AppHarness.touch(registration.findViewById(R.id.rfidTagEditText));
        registration.findViewById(R.id.MenuBack).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
    }
}
