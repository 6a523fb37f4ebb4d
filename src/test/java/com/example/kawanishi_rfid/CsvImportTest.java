/*
 * Drives the CSV import as a user would. Each test starts the app with a connected scanner, writes
 * input.csv to external storage, opens the list screen through the main screen's IsCsvScan button
 * and presses CsvScan. It then checks the dialog text, the rows shown and the WorkTagList table.
 */
package com.example.kawanishi_rfid;

import static com.example.kawanishi_rfid.AppHarness.dialogMessage;
import static com.example.kawanishi_rfid.AppHarness.row;
import static com.example.kawanishi_rfid.AppHarness.text;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** CSV import (IsCsvScan → ListViewActivity) and the CSV row mapping. */
@RunWith(RobolectricTestRunner.class)
public class CsvImportTest {
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    /**
     * Returns the screen with the result dialog still open; callers read or dismiss it themselves.
     */
    private ListViewActivity importCsv(String csv) throws Exception {
        Files.write(AppHarness.external("input.csv").toPath(), csv.getBytes(StandardCharsets.UTF_8));
        ListViewActivity screen = AppHarness.open(app.main.get(), R.id.IsCsvScan, ListViewActivity.class);
        screen.findViewById(R.id.CsvScan).performClick();
        return screen;
    }

    @Test
    public void csvImportReplacesTheWorkListAndShowsItUnderTheHeader() throws Exception {
        app.start(true).connectScanner();
        // A row inserted before the import; the size check below shows the import drops it instead
        // of appending to it.
        MainActivity.dbHelper.insertWorkTagListData("old", "old", "OLD", "", "", "", "", "d", "d", "0", "0");
        ListViewActivity screen = importCsv("E0000001,品名A,明細A,運送A,箱,3\nE0000002,品名B,明細B,運送B,袋,5\n");
        assertEquals("CSV取り込みが完了しました", dialogMessage());
        // The completion dialog is dismissed with its positive button before any row is read.
        AppHarness.dialogButton(DialogInterface.BUTTON_POSITIVE);

        // Position 0 is the header row, so the first CSV line shows at position 1 and the second
        // at 2.
        assertEquals("入庫番号", text(row(screen, 0), R.id.entryNumberTextView));
        assertEquals("E0000001", text(row(screen, 1), R.id.entryNumberTextView));
        assertEquals("明細B", text(row(screen, 2), R.id.applyDetailTextView));
        assertEquals(2, MainActivity.dbHelper.getWorkTagListData().size());
        assertEquals("E0000002", MainActivity.dbHelper.getWorkTagListData().get(1).getEntryNumber());
    }

    // ---- rules ----

    @Test
    public void csvColumnsLandInTheirFieldsAndColumns() throws Exception {
        app.start(true).connectScanner();
        importCsv("N1,c1,c2,c3,c4,c5\n");

        // Trace for "N1,c1,c2,c3,c4,c5": N1 becomes the entry number, c1 and c2 become item1 and
        // item2, the rfid stays empty, c3 to c5 fill item4 to item6, and status and power level
        // both start at "0".
        DataItem d = ListViewActivity.dataList.get(0);
        assertEquals("N1|c1|c2||c3|c4|c5|0|0", String.join("|", d.getEntryNumber(), d.getItem1(), d.getItem2(),
                d.getRfid(), d.getItem4(), d.getItem5(), d.getItem6(), d.getStatusFlag(), d.getPowerLevel()));
        // The stored row must match the in-memory one column by column, so the third CSV value
        // lands in transprtname and rfid is stored as an empty string.
        try (Cursor c = MainActivity.dbHelper.getReadableDatabase().rawQuery("SELECT workEntryNumber, itemName,"
                + " applyDetail, rfid, transprtname, unit, quant, statusflg, powerlevel FROM WorkTagList", null)) {
            c.moveToFirst();
            StringBuilder row = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) {
                row.append('|').append(c.getString(i));
            }
            assertEquals("N1|c1|c2||c3|c4|c5|0|0", row.toString());
        }
    }

    @Test
    public void aShortRowOrAMissingFileIsReportedAsFailed() throws Exception {
        app.start(true).connectScanner();
        // The second line has only two fields; that one line makes the whole import report
        // failure.
        ListViewActivity screen = importCsv("N1,c1,c2,c3,c4,c5\nN2,c1\n");
        assertEquals("CSV取り込みに失敗しました", dialogMessage());
        // With the file gone the same failure message appears, so the dialog does not tell a
        // missing file from a malformed one.
        AppHarness.external("input.csv").delete();
        screen.findViewById(R.id.CsvScan).performClick();
        assertEquals("CSV取り込みに失敗しました", dialogMessage());
    }
}
