/*
 * Starts the app with a connected scanner and waits until SystemData holds a terminal identifier
 * and the SYSTEMSTATUS_LDMANAG status. It then prints the start screen's button labels, the
 * scanner's name and firmware, the latest toast, the identifier with the manager count, and the
 * log file path. Finally it stops the harness.
 */
package com.example.kawanishi_rfid;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;

import com.mellerix.scannersdk.Common.CommScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start (not a test; the plain test command skips it): runs the app under Robolectric with the
 * stand-ins joined and prints what the start screen shows. Run it by name, see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness app = new AppHarness().start(true).connectScanner();
        SystemData systemData = app.systemData();
        // Waiting on both the identifier and the status keeps the printed manager count from being
        // read before the managers are loaded.
        AppHarness.idleUntil(() -> !systemData.getRFIDIdentifer().isEmpty()
                && SystemData.SYSTEMSTATUS_LDMANAG.equals(systemData.getSystemStatus()), 10000);

        MainActivity activity = app.main.get();
        ViewGroup layout = activity.findViewById(R.id.mainLayout);
        StringBuilder buttons = new StringBuilder();
        // Only direct children of mainLayout that are Buttons are listed, each as [label], so a
        // button nested inside another layout would not appear.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button) {
                buttons.append(" [").append(((Button) layout.getChildAt(i)).getText()).append(']');
            }
        }
        CommScanner scanner = BaseActivity.commScanner;
        System.out.println("Start screen buttons:" + buttons);
        System.out.println("Scanner: " + scanner.getBTLocalName() + ", firmware " + scanner.getVersion());
        // With no toast shown, getTextOfLatestToast gives null, as newerFirmwareIsNotWarned relies
        // on, so (none) is printed instead.
        System.out.println("Message: " + (ShadowToast.shownToastCount() == 0 ? "(none)" : ShadowToast.getTextOfLatestToast()));
        System.out.println("Terminal identifier: " + systemData.getRFIDIdentifer()
                + ", managers: " + systemData.getManagerCount());
        System.out.println("Log file: " + new File(Environment.getExternalStorageDirectory(), MainActivity.logFileName));
        app.stop();
    }
}
