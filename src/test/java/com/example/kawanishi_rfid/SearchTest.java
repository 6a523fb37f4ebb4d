/*
 * Drives the search screen over the work list. Rows come from WorkTagList with their registered
 * tags, and a trigger press reads tags and marks matching rows read with their RSSI. Touching read
 * rows makes them targets that the scanner lights; in end-work mode a target read again becomes
 * found, moves down and turns grey. The helpers find items and row views by entry number, and the
 * rule tests check the sort order, the touch toggling and how each work row gets its tag.
 */
package com.example.kawanishi_rfid;

import static com.example.kawanishi_rfid.AppHarness.idleUntil;
import static com.example.kawanishi_rfid.AppHarness.row;
import static com.example.kawanishi_rfid.AppHarness.text;
import static com.example.kawanishi_rfid.AppHarness.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.ScannerDevice;

/** Search (IsSearch → ListViewActivity) and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Two tag codes differing only in their last character, registered to work rows and added to
     * the ScannerDevice by the tests.
     */
    static final String T1 = "0080E20000000000000000000001", T2 = "0080E20000000000000000000002";
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    /** A work row as CSV import stores it (no rfid of its own), and optionally its registered tag. */
    static void work(DatabaseHelper db, String entry, String status, String tag) {
        // The empty seventh argument is the row's own rfid, so the row's tag comes only from the
        // AllTagList row inserted next.
        db.insertWorkTagListData("品" + entry, "明" + entry, entry, "運" + entry, "箱", "1", "", "d", "d", status, "0");
        if (tag != null) {
            db.insertAllTagListData(entry, tag, entry, "", "d", "d", "0");
        }
    }

    static DataItem item(String entry) {
        for (DataItem item : ListViewActivity.dataList) {
            if (item.getEntryNumber().equals(entry)) {
                return item;
            }
        }
        return null;
    }

    static View rowWith(ListViewActivity list, String entry) {
        // Runs up to size inclusive because adapter position 0 is the header row, so n items sit
        // at positions 1 to n.
        for (int p = 0; p <= ListViewActivity.dataList.size(); p++) {
            View row = row(list, p);
            if (row != null && entry.equals(text(row, R.id.entryNumberTextView))) {
                return row;
            }
        }
        throw new AssertionError("no row " + entry);
    }

    static int background(View row) {
        // Throws ClassCastException if the row's background is not a plain colour drawable.
        return ((ColorDrawable) row.findViewById(R.id.dataLayout).getBackground()).getColor();
    }

    private boolean lit(String uii) {
        // Counts any command with this prefix that ends in the tag's code as lighting that tag.
        return app.scanner.commands().stream().anyMatch(c -> c.startsWith("RFUWU,03,0218") && c.endsWith(uii));
    }

    private ListViewActivity openSearch() throws Exception {
        return AppHarness.open(app.main.get(), R.id.IsSearch, ListViewActivity.class);
    }

    @Test
    public void searchReadsTargetsLightsFindsAndSwitchesToDetail() throws Exception {
        app.start(true).connectScanner();
        work(MainActivity.dbHelper, "E0000001", "0", T1);
        work(MainActivity.dbHelper, "E0000002", "0", T2);
        work(MainActivity.dbHelper, "E0000003", "0", null);
        ListViewActivity search = openSearch();
        assertEquals(T1, item("E0000001").getRfid());
        assertEquals("品E0000002", text(rowWith(search, "E0000002"), R.id.itemNameTextView));

        // T1's RSSI of 150 is checked below as its power level "150.0".
        app.scanner.addTag(T1).rssi = 150;
        ScannerDevice.Tag t2 = app.scanner.addTag(T2);
        app.press();
        // Both rows turn from unread "0" to read "1" once their tags are reported.
        idleUntil(() -> "1".equals(item("E0000001").getStatusFlag()) && "1".equals(item("E0000002").getStatusFlag()), 5000);
        assertEquals("150.0", item("E0000001").getPowerLevel());
        app.release();
        AppHarness.idle();

        int orange = ContextCompat.getColor(search, android.R.color.holo_orange_light);
        // The first touch makes the read row a target, shown orange; the second returns it to read
        // and the third makes it a target again, so E0000001 and E0000002 both end as targets and
        // the light flag is set.
        touch(rowWith(search, "E0000001"));
        assertEquals(orange, background(rowWith(search, "E0000001")));
        touch(rowWith(search, "E0000001"));
        assertEquals("1", item("E0000001").getStatusFlag());
        touch(rowWith(search, "E0000001"));
        touch(rowWith(search, "E0000002"));
        assertTrue(ListViewActivity.light_flg);

        app.pressUntilOpened("RFUR");
        idleUntil(() -> lit(T1) && lit(T2), 5000);
        Thread.sleep(3000);
        app.release();
        long lights = app.scanner.commands().stream().filter(c -> c.startsWith("RFUWU,03,0218")).count();
        // Over about four seconds of reading with two targets, at most six light commands may be
        // sent.
        assertTrue("one tag lit a second, but " + lights + " in about 4 s", lights <= 6);
        AppHarness.idle();

        View endwork = search.findViewById(R.id.Endwork);
        // Switches to end-work mode, marked by the button's new background colour.
        endwork.performClick();
        assertEquals(0xFF4CAF50, ((GradientDrawable) endwork.getBackground()).getColor().getDefaultColor());
        app.scanner.removeTag(t2);
        app.pressUntilOpened("RFUR");
        // With T2 removed only T1 is read; in end-work mode its target row becomes found, "9".
        idleUntil(() -> "9".equals(item("E0000001").getStatusFlag()), 5000);
        app.release();
        AppHarness.idle();
        // Trace after the re-sort: E0000002 is still a target and comes first, the unread E0000003
        // next, and the found E0000001 last, at index 2.
        assertEquals("E0000001", ListViewActivity.dataList.get(2).getEntryNumber());
        assertEquals(0, background(rowWith(search, "E0000003"))); // the re-sort moved it onto a target's row view
        assertEquals(ContextCompat.getColor(search, android.R.color.darker_gray), background(rowWith(search, "E0000001")));
        // The found status is written to the database as well as to the list.
        assertEquals("9", statusInDb("E0000001"));

        // The detail button swaps the rows, header included, to their detail layout, and a second
        // press swaps them back; settle lets any AsyncTask the swap started finish before rows are
        // read.
        search.findViewById(R.id.detail).performClick();
        AppHarness.settle();
        assertEquals("入庫番号", text(row(search, 0), R.id.detail3));
        assertEquals("運E0000002", text(row(search, 1), R.id.detail4));
        search.findViewById(R.id.detail).performClick();
        AppHarness.settle();
        assertEquals("E0000002", text(row(search, 1), R.id.entryNumberTextView));
    }

    // ---- rules ----

    @Test
    public void sortPutsTargetsFirstThenReadThenUnreadThenFoundAndNull() {
        List<DataItem> list = new ArrayList<>();
        for (String[] e : new String[][] {{"a", "0"}, {"b", "9"}, {"c", null}, {"d", "2"}, {"e", "1"}, {"f", "0"}, {"g", "9"}}) {
            list.add(new DataItem("i1", "i2", e[0], "", e[1]));
        }
        ListViewActivity.sortDataList(list);
        List<String> order = new ArrayList<>();
        list.forEach(i -> order.add(i.getEntryNumber()));
        // Trace: d ("2") comes first, then e ("1"), then a and f ("0") in their given order, then
        // b, c and g, which keep their given order whether "9" or null.
        assertEquals(Arrays.asList("d", "e", "a", "f", "b", "c", "g"), order);
    }

    @Test
    public void touchTogglesReadAndTargetAndLightFollowsAnyTarget() throws Exception {
        app.start(true).connectScanner();
        work(MainActivity.dbHelper, "A", "1", T1);
        work(MainActivity.dbHelper, "B", "1", T2);
        work(MainActivity.dbHelper, "C", "0", null);
        ListViewActivity search = openSearch();

        touch(rowWith(search, "A"));
        touch(rowWith(search, "B"));
        assertTrue(ListViewActivity.light_flg);
        assertArrayEquals(new String[] {T1, T2}, ListViewActivity.uii);
        touch(rowWith(search, "A"));
        assertEquals("1", item("A").getStatusFlag());
        assertTrue(ListViewActivity.light_flg);
        assertArrayEquals(new String[] {T2}, ListViewActivity.uii);
        touch(rowWith(search, "B"));
        assertFalse(ListViewActivity.light_flg);
        // Once no target is left, the array is empty rather than null and the light flag is
        // cleared.
        assertEquals(0, ListViewActivity.uii.length);
        touch(rowWith(search, "C"));
        // Touching an unread row leaves it unread; only read rows toggle to target and back.
        assertEquals("0", item("C").getStatusFlag());
    }

    @Test
    public void workListTakesTheRegisteredTagUnlessItHasItsOwnAndPutsFoundFirst() {
        // Works on the database directly, without starting the app.
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        work(db, "E1", "9", T1);
        db.insertWorkTagListData("n", "a", "E2", "t", "u", "q", "OWN", "d", "d", "0", "0");
        db.insertAllTagListData("E2", T2, "E2", "", "d", "d", "0");
        work(db, "E3", "1", null);

        List<DataItem> rows = db.getWorkTagListFullData();
        Map<String, String> rfid = new HashMap<>();
        rows.forEach(i -> rfid.put(i.getEntryNumber(), i.getRfid()));
        assertEquals(T1, rfid.get("E1"));
        // A row's own rfid wins over the tag registered for its entry number; a row with neither
        // gets null, not an empty string.
        assertEquals("OWN", rfid.get("E2"));
        assertNull(rfid.get("E3"));
        // getWorkTagListFullData returns the found row first, whereas the screen's sort puts found
        // rows last.
        assertEquals("E1", rows.get(0).getEntryNumber());
    }

    /**
     * Returns null if no row has this entry number.
     */
    private static String statusInDb(String entry) {
        for (DataItem item : MainActivity.dbHelper.getWorkTagListFullData()) {
            if (item.getEntryNumber().equals(entry)) {
                return item.getStatusFlag();
            }
        }
        return null;
    }
}
