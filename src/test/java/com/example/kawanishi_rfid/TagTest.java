/*
 * Robolectric tests of tag registration and the tag list. They read a QR code and then a tag
 * through the harness scanner's trigger, light the read tag and store the pair in the database.
 * They also list and delete stored tags and refuse registrations with an empty field or a used
 * entry number or tag. Rows are put straight into MainActivity.dbHelper before the screens open,
 * so the list shows them.
 */
package com.example.kawanishi_rfid;

import static com.example.kawanishi_rfid.AppHarness.dialogMessage;
import static com.example.kawanishi_rfid.AppHarness.idleUntil;
import static com.example.kawanishi_rfid.AppHarness.row;
import static com.example.kawanishi_rfid.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Tag registration (TagReadActivity), the tag list (IsTagLink), and the registration rules. */
@RunWith(RobolectricTestRunner.class)
public class TagTest {
    /**
     * The tag is read in the registration test and must end every light command counted there.
     */
    static final String TAG = "0080E20011112222333344445555";
    static final String REFUSED_EMPTY = "タグの登録ができません。QRコードとRFIDタグを読み取ってから登録してください。";
    static final String REFUSED_USED = "タグの登録ができません。使用されていないデータを読み取ってから登録してください。";
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    /**
     * Reads an EditText's current text by id, both for polling inside idleUntil and for the final
     * checks.
     */
    private static String field(TagReadActivity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private TagReadActivity openRegistration() throws Exception {
        ListViewActivity list = AppHarness.open(app.main.get(), R.id.IsTagLink, ListViewActivity.class);
        return AppHarness.open(list, R.id.TabTagRead, TagReadActivity.class);
    }

    @Test
    public void registrationReadsQrThenTagLightsItAndStoresThePair() throws Exception {
        app.start(true).connectScanner();
        TagReadActivity screen = openRegistration();

        app.scanner.queueQr("ABC12345-0001");
        app.press();
        // Waiting for the field to show the QR value before clearing the commands makes sure the
        // RFUI found next comes from releasing the trigger.
        idleUntil(() -> field(screen, R.id.qrCodeEditText).equals("ABC12345-0001"), 5000);
        app.scanner.clearCommands();
        app.release();
        assertNotNull(app.scanner.waitForCommand("RFUI", 5000));

        app.scanner.addTag(TAG);
        app.press();
        idleUntil(() -> field(screen, R.id.rfidTagEditText).equals(TAG), 5000);
        app.release();
        AppHarness.idle();

        app.pressUntilOpened("RFUI");
        idleUntil(() -> app.scanner.commands().stream().anyMatch(c -> c.startsWith("RFUWU,03,0218") && c.endsWith(TAG)), 5000);
        // Holding the trigger about 2 s lets the repeated light commands be counted; a limit of 4
        // allows a once-a-second pace with slack at both ends.
        Thread.sleep(2000);
        app.release();
        long lights = app.scanner.commands().stream().filter(c -> c.startsWith("RFUWU,03,0218")).count();
        assertTrue("lit once a second, but " + lights + " times in about 2 s", lights <= 4);

        screen.findViewById(R.id.tagRegister).performClick();
        assertEquals("タグの登録が完了しました", dialogMessage());
        List<DataItem> stored = MainActivity.dbHelper.getAllTagListData();
        assertEquals(1, stored.size());
        // Only the part of the QR code before the hyphen is stored as the entry number:
        // ABC12345-0001 gives ABC12345.
        assertEquals("ABC12345", stored.get(0).getEntryNumber());
        assertEquals(TAG, stored.get(0).getRfid());
        // Joining both fields and comparing the result with empty checks in one assertion that
        // both were cleared.
        assertEquals("", field(screen, R.id.qrCodeEditText) + field(screen, R.id.rfidTagEditText));
    }

    @Test
    public void tagListShowsRegisteredTagsDeletesOnYesAndOpensRegistration() throws Exception {
        app.start(true).connectScanner();
        // Only the first two arguments, entry number and rfid, are checked on the list rows.
        MainActivity.dbHelper.insertAllTagListData("E0000001", "AA01", "E0000001", "", "d", "d", "0");
        MainActivity.dbHelper.insertAllTagListData("E0000002", "AA02", "E0000002", "", "d", "d", "0");
        ListViewActivity list = AppHarness.open(app.main.get(), R.id.IsTagLink, ListViewActivity.class);
        assertEquals("E0000001", text(row(list, 0), R.id.entryNumberTextView));
        assertEquals("AA02", text(row(list, 1), R.id.rfidTextView));

        AppHarness.touch(row(list, 0));
        assertEquals("このデータを削除しますか？", dialogMessage());
        // Confirming removes the row from the list, from ListViewActivity.dataList and from the
        // database, so row 0 is now E0000002.
        AppHarness.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("E0000002", text(row(list, 0), R.id.entryNumberTextView));
        assertEquals(1, ListViewActivity.dataList.size());
        assertFalse(MainActivity.dbHelper.existsInAllTagList("E0000001"));

        list.findViewById(R.id.TabTagRead).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        TagReadActivity registration = Robolectric.buildActivity(TagReadActivity.class, next).setup().get();
        assertEquals("タグ読込", ((TextView) registration.findViewById(R.id.subTitleText)).getText().toString());
        // isFinishing shows that the list screen ends itself once registration is opened.
        assertTrue(list.isFinishing());
    }

    // ---- rules ----

    private void register(TagReadActivity screen, String qr, String tag) {
        ((EditText) screen.findViewById(R.id.qrCodeEditText)).setText(qr);
        ((EditText) screen.findViewById(R.id.rfidTagEditText)).setText(tag);
        // The fields are set directly without the scanner, so each rule is tried on the register
        // click alone.
        screen.findViewById(R.id.tagRegister).performClick();
    }

    @Test
    public void registrationRefusesAnEmptyFieldAndAnEntryNumberOrTagAlreadyUsed() throws Exception {
        app.start(true).connectScanner();
        MainActivity.dbHelper.insertAllTagListData("ABC12345", "AA01", "ABC12345", "", "d", "d", "0");
        TagReadActivity screen = openRegistration();

        register(screen, "XYZ00001-0001", "");
        assertEquals(REFUSED_EMPTY, dialogMessage());
        register(screen, "", "AA09");
        assertEquals(REFUSED_EMPTY, dialogMessage());
        // ABC12345-0002 carries the stored entry number ABC12345 before its hyphen, so it is
        // refused even though the full QR differs.
        register(screen, "ABC12345-0002", "AA09");
        assertEquals(REFUSED_USED, dialogMessage());
        // AA01 is the stored row's rfid, so a new entry number with a used tag is refused too.
        register(screen, "XYZ00001-0001", "AA01");
        assertEquals(REFUSED_USED, dialogMessage());
        // None of the refused tries added a row; the seeded one is still the only one stored.
        assertEquals(1, MainActivity.dbHelper.getAllTagListData().size());
        register(screen, "XYZ00001-0001", "AA09");
        assertEquals("タグの登録が完了しました", dialogMessage());
        assertTrue(MainActivity.dbHelper.existsInAllTagList("XYZ00001"));
    }
}
