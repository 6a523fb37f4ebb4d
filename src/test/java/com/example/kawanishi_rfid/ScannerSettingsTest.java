/*
 * Checks that the short and long power levels saved on the settings screen reach the scanner. The
 * next search sends the long level and the next tag read for registration sends the short one,
 * each inside an RFUPS command recorded by ScannerDevice.
 */
package com.example.kawanishi_rfid;

import static com.example.kawanishi_rfid.AppHarness.open;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The scanner settings screen (sp1setting → SettingsActivity). */
@RunWith(RobolectricTestRunner.class)
public class ScannerSettingsTest {
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    /**
     * Keeps only the commands starting "RFUPS," and returns the last one; with none sent, get(-1)
     * throws.
     */
    private String lastPowerSetting() {
        List<String> sent = app.scanner.commands();
        sent.removeIf(c -> !c.startsWith("RFUPS,"));
        return sent.get(sent.size() - 1);
    }

    @Test
    public void powerLevelsSetThereAreSentByTheNextSearchAndRegistration() throws Exception {
        app.start(true).connectScanner();
        SettingsActivity settings = open(app.main.get(), R.id.sp1setting, SettingsActivity.class);
        EditText shortPower = settings.findViewById(R.id.shortPowerEditText);
        EditText longPower = settings.findViewById(R.id.longPowerEditText);
        // The fields open on 4 and 30, the MainActivity defaults that AppHarness.stop restores.
        assertEquals("4/30", shortPower.getText() + "/" + longPower.getText());
        shortPower.setText("7");
        longPower.setText("25");
        settings.findViewById(R.id.settingSave).performClick();
        assertEquals("設定を保存しました", ShadowToast.getTextOfLatestToast());

        open(app.main.get(), R.id.IsSearch, ListViewActivity.class);
        // 00FA is 250, ten times the long level 25; the 0046 below is 70, ten times the short
        // level 7.
        assertEquals("01#00FA", lastPowerSetting().split(",")[1]);
        ListViewActivity tags = open(app.main.get(), R.id.IsTagLink, ListViewActivity.class);
        open(tags, R.id.TabTagRead, TagReadActivity.class);
        assertEquals("01#0046", lastPowerSetting().split(",")[1]);
    }
}
