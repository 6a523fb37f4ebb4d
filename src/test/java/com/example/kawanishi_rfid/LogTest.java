/*
 * Checks the operation log, in which every button press is written as a "Layout ID: …, Button ID:
 * …" line to a text file on external storage, named logfile.txt by default. The log settings
 * screen shows that name, switches logging on and off, deletes a file by name and, on leaving,
 * passes a typed name back to MainActivity, which keeps it for later screens. Each test reads the
 * file back with AppHarness.lines and compares the whole list, so both the order of lines and the
 * absence of lines count.
 */
package com.example.kawanishi_rfid;

import static com.example.kawanishi_rfid.AppHarness.dialogMessage;
import static com.example.kawanishi_rfid.AppHarness.lines;
import static com.example.kawanishi_rfid.AppHarness.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The operation log, the log settings, and logging on and off. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    /**
     * Presses each id in turn on one screen, without opening any screen a press starts.
     */
    private static void click(android.app.Activity screen, int... ids) {
        for (int id : ids) {
            screen.findViewById(id).performClick();
        }
    }

    @Test
    public void everyButtonPressOnEveryScreenIsLogged() throws Exception {
        app.start(true).connectScanner();
        MainActivity main = app.main.get();
        // open presses the main screen's button too, so each screen's own presses follow one
        // main-screen line in the log.
        click(open(main, R.id.IsSearch, ListViewActivity.class), R.id.detail, R.id.Endwork, R.id.LightOnOff, R.id.MenuBack);
        click(open(main, R.id.IsCsvScan, ListViewActivity.class), R.id.CsvScan);
        ListViewActivity tags = open(main, R.id.IsTagLink, ListViewActivity.class);
        click(open(tags, R.id.TabTagRead, TagReadActivity.class), R.id.TabTagList, R.id.MenuBack);
        click(open(main, R.id.IsLogSetting, LogSettingActivity.class), R.id.logdeletebutton, R.id.MenuBack);
        click(open(main, R.id.sp1setting, SettingsActivity.class), R.id.settingSave, R.id.MenuBack);

        // One line per press, in press order, navigation presses such as IsSearch and MenuBack
        // included; any extra or missing line fails the comparison.
        assertEquals(Arrays.asList(
                "Layout ID: mainLayout, Button ID: IsSearch",
                "Layout ID: listViewLayout, Button ID: detail",
                "Layout ID: listViewLayout, Button ID: Endwork",
                "Layout ID: listViewLayout, Button ID: LightOnOff",
                "Layout ID: listViewLayout, Button ID: MenuBack",
                "Layout ID: mainLayout, Button ID: IsCsvScan",
                "Layout ID: listViewLayout, Button ID: CsvScan",
                "Layout ID: mainLayout, Button ID: IsTagLink",
                "Layout ID: listViewLayout, Button ID: TabTagRead",
                "Layout ID: tagReadLayout, Button ID: TabTagList",
                "Layout ID: tagReadLayout, Button ID: MenuBack",
                "Layout ID: mainLayout, Button ID: IsLogSetting",
                "Layout ID: logSettingLayout, Button ID: logdeletebutton",
                "Layout ID: logSettingLayout, Button ID: MenuBack",
                "Layout ID: mainLayout, Button ID: sp1setting",
                "Layout ID: settingsLayout, Button ID: settingSave",
                "Layout ID: settingsLayout, Button ID: MenuBack"), lines("logfile.txt"));
    }

    @Test
    public void logSettingsShowTheNameSaveATypedOneFlipLoggingAndDeleteAFile() throws Exception {
        app.start(true).connectScanner();
        LogSettingActivity screen = open(app.main.get(), R.id.IsLogSetting, LogSettingActivity.class);
        EditText name = screen.findViewById(R.id.logfiletext);
        Button onOff = screen.findViewById(R.id.logSettingChange);
        assertEquals("logfile.txt", name.getText().toString());
        assertEquals("ON", onOff.getText().toString());

        // Typed here; the check on MainActivity.logFileName further down shows the name is carried
        // back when the screen is left with MenuBack.
        name.setText("work.txt");
        onOff.performClick();
        assertEquals("OFF", onOff.getText().toString());
        // The button's background is a plain colour drawable whose colour follows the state:
        // log_off after switching off, log_on after switching back on.
        assertEquals(ContextCompat.getColor(screen, R.color.log_off), ((ColorDrawable) onOff.getBackground()).getColor());
        onOff.performClick();
        assertEquals("ON", onOff.getText().toString());
        assertEquals(ContextCompat.getColor(screen, R.color.log_on), ((ColorDrawable) onOff.getBackground()).getColor());

        EditText delete = screen.findViewById(R.id.logdeletetext);
        // With the delete field empty, a prompt to enter a file name is shown.
        click(screen, R.id.logdeletebutton);
        assertEquals("ファイル名を入力してください", dialogMessage());
        delete.setText("none.txt");
        click(screen, R.id.logdeletebutton);
        assertEquals("ファイルが存在しません", dialogMessage());
        delete.setText("logfile.txt");
        // Deleting the current log file by name removes it from external storage.
        click(screen, R.id.logdeletebutton);
        assertEquals("logfile.txt を削除しました", dialogMessage());
        assertFalse(AppHarness.external("logfile.txt").exists());

        click(screen, R.id.MenuBack);
        // Builds MainActivity from the intent MenuBack started; that intent carries the typed name
        // into MainActivity.logFileName.
        Robolectric.buildActivity(MainActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        assertEquals("work.txt", MainActivity.logFileName);

        // opened without the file-name extra, a press is logged to the stored name
        LogSettingActivity bare = Robolectric.buildActivity(LogSettingActivity.class).setup().get();
        // Opened with no name passed in, the screen logs to the name MainActivity kept, so
        // work.txt holds this one line and nothing pressed earlier.
        click(bare, R.id.logdeletebutton);
        assertEquals("ファイル名を入力してください", dialogMessage());
        assertEquals(Arrays.asList("Layout ID: logSettingLayout, Button ID: logdeletebutton"), lines("work.txt"));
    }

    // ---- rules ----

    @Test
    public void pressesAreLoggedWhileLoggingIsOnAndNotWhileItIsOff() throws Exception {
        app.start(true).connectScanner();
        MainActivity main = app.main.get();
        LogSettingActivity settings = open(main, R.id.IsLogSetting, LogSettingActivity.class);
        // This press turns logging off and is still written, while the later press that turns it
        // back on is not: each press is judged by the logging state before it flips.
        click(settings, R.id.logSettingChange);
        // Pressed directly on the main screen, which still responds; neither press reaches the log
        // while logging is off.
        click(main, R.id.sp1setting, R.id.IsTagLink);
        click(settings, R.id.logSettingChange);
        // Written again once logging is back on.
        click(main, R.id.sp1setting);

        assertEquals(Arrays.asList(
                "Layout ID: mainLayout, Button ID: IsLogSetting",
                "Layout ID: logSettingLayout, Button ID: logSettingChange",
                "Layout ID: mainLayout, Button ID: sp1setting"), lines("logfile.txt"));
    }
}
