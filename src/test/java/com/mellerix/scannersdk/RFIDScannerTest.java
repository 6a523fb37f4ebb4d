/*
 * Drives the SDK's RFIDScanner against ScannerDevice, which answers commands, keeps tag memory,
 * and reports the tags in range while a read is open and a trigger is down. Each test claims a
 * session, places tags, and reads the data delegate's output from the queue returned by
 * reported(). It uses next() for each tag it expects and quiet() to show no more come. One counter
 * on the device numbers both the reports and the batch, so later counts and pulls depend on what
 * earlier reads in the same test numbered. Memory is checked straight from the device's banks with
 * readMemory.
 */
package com.mellerix.scannersdk;

import static com.mellerix.scannersdk.Dto.RFIDScannerSettings.RFIDBank;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.mellerix.scannersdk.Const.RFIDColor;
import com.mellerix.scannersdk.Dto.RFIDScannerFilter;
import com.mellerix.scannersdk.Dto.RFIDScannerSettings;
import com.mellerix.scannersdk.Dto.RFIDScannerSettings.Scan;
import com.mellerix.scannersdk.Exception.ErrorCode;
import com.mellerix.scannersdk.RFID.RFIDData;
import com.mellerix.scannersdk.RFID.RFIDException;
import com.mellerix.scannersdk.RFID.RFIDScanner;
import com.mellerix.scannersdk.RFID.RFIDScanner.NavigationTag.TagStatus;
import com.mellerix.scannersdk.RFID.RFIDScannerAutoLinkProfileSettings;
import com.mellerix.scannersdk.RFID.RFIDScannerResponse;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;

import standin.ScannerDevice;

/** Inventory and read, settings, filters and response format, write/lock/kill, navigation tags, EPD. */
public class RFIDScannerTest extends ScannerSessionBase {
    /**
     * The access password for every access call; the device's read, write, lock and kill do not
     * check it.
     */
    private static final byte[] PWD = new byte[4];
    private static final int USER = ScannerDevice.USER;

    @Test
    public void inventoryReportsTheTagsInRangeWhileTriggered() throws Exception {
        RFIDScanner rf = claim().getRFIDScanner();
        BlockingQueue<RFIDData> tags = reported(rf);
        ScannerDevice.Tag near = device.addTag("E2001234");
        // RSSI goes out as two little-endian bytes, so the test casts getRSSI to short to see the
        // sign.
        near.rssi = -512;
        near.antenna = 2;
        device.addTag("3000ABCDEF01");

        rf.openInventory();
        assertTrue(quiet(tags)); // nothing until the trigger
        rf.pressSoftwareTrigger(true);
        RFIDData first = next(tags);
        assertEquals("E2001234", hex(first.getUII()));
        assertEquals(0, first.getIndex());
        // A 4-byte UII is 2 words, and the PC holds the word count from bit 11, so 2 << 11 gives
        // 0x1000.
        assertEquals(0x1000, first.getPC());
        assertEquals(-512, (short) first.getRSSI());
        assertEquals(2, first.getAntenna());
        assertEquals("3000ABCDEF01", hex(next(tags).getUII()));
        assertTrue(quiet(tags)); // each tag once, until the buffer is cleared
        // Clearing the buffer lets both tags report again, numbered on from the same counter as 2
        // and 3.
        rf.clearDoubleReadingBuffer();
        assertEquals(2, next(tags).getIndex());
        assertEquals(3, next(tags).getIndex());
        rf.close();
        // The inventory is closed, so this tag reports nothing even though the soft trigger is
        // still on.
        device.addTag("E2009999");
        assertTrue(quiet(tags));

        // The batch holds indexes 0 to 3: counting from 0 gives 4, and counting from 3 gives 1.
        assertEquals(4, rf.getCount(0));
        assertEquals(1, rf.getCount(3));
        // Pulling from 2 resends indexes 2 and 3 in index order, the pair reported after the
        // buffer was cleared.
        rf.pullData(2);
        assertEquals(asList("E2001234", "3000ABCDEF01"), asList(hex(next(tags).getUII()), hex(next(tags).getUII())));
        assertTrue(quiet(tags));

        rf.openInventory(10); // the software trigger is still pressed
        // Numbering starts at the given 10 and now covers three tags, including E2009999, which
        // was added while closed.
        assertEquals(asList(10, 11, 12), asList(next(tags).getIndex(), next(tags).getIndex(), next(tags).getIndex()));
        rf.pressSoftwareTrigger(false);
        rf.close();
    }

    @Test
    public void openReadReportsTheBytesAskedForFromEachTag() throws Exception {
        RFIDScanner rf = claim().getRFIDScanner();
        BlockingQueue<RFIDData> tags = reported(rf);
        // Each tag gets its own bytes at USER offsets 4 to 7, so each result shows which tag it
        // came from.
        System.arraycopy(hex("C0FFEE01"), 0, device.addTag("E2001234").banks[USER], 4, 4);
        System.arraycopy(hex("0BADF00D"), 0, device.addTag("E2005678").banks[USER], 4, 4);
        device.pressTrigger();

        rf.openRead(RFIDBank.USER, (short) 4, (short) 4, PWD);
        assertEquals("C0FFEE01", hex(next(tags).getData()));
        assertEquals("0BADF00D", hex(next(tags).getData()));
        rf.close();

        // Given a UII, only that tag answers; the 2 bytes from offset 5 of 0B AD F0 0D (stored at
        // 4 to 7) are AD F0.
        rf.openRead(RFIDBank.USER, (short) 5, (short) 2, PWD, hex("E2005678"));
        RFIDData one = next(tags);
        assertEquals("E2005678", hex(one.getUII()));
        assertEquals("ADF0", hex(one.getData()));
        assertTrue(quiet(tags));
        rf.close();

        // The int argument sets the first index, and the TID bank starts with E2 then a zero byte,
        // hence E200.
        rf.openRead(RFIDBank.TID, (short) 0, (short) 2, PWD, 20);
        RFIDData tid = next(tags);
        assertEquals(20, tid.getIndex());
        assertEquals("E200", hex(tid.getData()));
        rf.close();
    }

    @Test
    public void settingsAndAutoLinkProfileRoundTrip() throws Exception {
        RFIDScanner rf = claim().getRFIDScanner();
        RFIDScannerSettings set = rf.getSettings();
        set.scan.triggerMode = Scan.TriggerMode.AUTO_OFF;
        set.scan.oneshot = 12;
        set.scan.powerLevelRead = 25;
        set.scan.powerLevelWrite = 18;
        set.scan.channel = 0x0F0FL;
        set.scan.qParam = 7;
        set.scan.sessionFlag = Scan.SessionFlag.S2;
        set.scan.doubleReading = Scan.DoubleReading.PREVENT1;
        set.scan.polarization = Scan.Polarization.V;
        set.scan.linkProfile = 4;
        set.scan.powerSaveExt = Scan.PowerSaveExt.MODE2;
        // The device stores each key#value item it is sent and answers a get from the stored
        // items, so the values read back are the ones that went out.
        rf.setSettings(set);
        Scan got = rf.getSettings().scan;
        assertEquals(asList(Scan.TriggerMode.AUTO_OFF, 12, 25, 18, 0x0F0FL, 7),
                asList(got.triggerMode, (int) got.oneshot, got.powerLevelRead, got.powerLevelWrite, got.channel, (int) got.qParam));
        assertEquals(asList(Scan.SessionFlag.S2, Scan.DoubleReading.PREVENT1, Scan.Polarization.V, 4, Scan.PowerSaveExt.MODE2),
                asList(got.sessionFlag, got.doubleReading, got.polarization, got.linkProfile, got.powerSaveExt));

        rf.setAutoLinkProfile(true);
        RFIDScannerAutoLinkProfileSettings alp = new RFIDScannerAutoLinkProfileSettings();
        alp.sequence = 3;
        alp.minQ = 2;
        alp.maxQ = 12;
        rf.setAutoLinkProfileSettings(alp);
        assertTrue(rf.getAutoLinkProfile());
        RFIDScannerAutoLinkProfileSettings alpGot = rf.getAutoLinkProfileSettings();
        assertEquals(asList(3, 2, 12), asList(alpGot.sequence, alpGot.minQ, alpGot.maxQ));
    }

    @Test
    public void filtersAndResponseFlagsShapeTheReportedTags() throws Exception {
        RFIDScanner rf = claim().getRFIDScanner();
        BlockingQueue<RFIDData> tags = reported(rf);
        ScannerDevice.Tag tag = device.addTag("E2001234");
        tag.channel = 7;
        tag.phase = 9;
        tag.profile = 0x0102;
        device.addTag("30001234");

        RFIDScannerFilter e200 = new RFIDScannerFilter();
        // The filter compares 16 bits of the UII bank, starting at bit 32, with E200; only
        // E2001234 matches, so 30001234 is left out.
        e200.bank = RFIDBank.UII;
        e200.bitOffset = 32; // after the CRC and the PC
        e200.bitLength = 16;
        e200.filterData = hex("E200");
        rf.setFilter(new RFIDScannerFilter[] {e200}, RFIDScannerFilter.RFIDLogicalOpe.AND);
        RFIDScannerResponse format = rf.getResponse();
        // These flags change the packet layout, and the SDK must decode it by the same flags: RSSI
        // drops out while channel, phase and profile are added.
        format.rssi = false;
        format.ch = true;
        format.phase = true;
        format.autolinkprofile = true;
        rf.setResponse(format);

        device.pressTrigger();
        rf.openInventory();
        RFIDData d = next(tags);
        assertTrue(quiet(tags));
        rf.close();
        assertEquals("E2001234", hex(d.getUII()));
        // RSSI is -1 because its flag is off; 7, 9 and 0x0102 are the values set on the tag.
        assertEquals(asList(-1, 0x1000, 7, 9, 0x0102), asList(d.getRSSI(), d.getPC(), (int) d.getCh(), (int) d.getPhase(), d.getAutoLinkProfile()));

        rf.clearFilter();
        rf.openInventory();
        // Report order is not fixed, so the UIIs are compared as sets.
        assertEquals(new HashSet<>(asList("E2001234", "30001234")), new HashSet<>(asList(hex(next(tags).getUII()), hex(next(tags).getUII()))));
        rf.close();

        format.format = RFIDScannerResponse.Format.TEXT;
        rf.setResponse(format);
        assertEquals(RFIDScannerResponse.Format.TEXT, rf.getResponse().format);
    }

    @Test
    public void writeLockAndKillChangeTheTag() throws Exception {
        RFIDScanner rf = claim().getRFIDScanner();
        device.addTag("E2001234");
        device.addTag("E2005678");
        byte[] target = hex("E2005678");

        // Length 2 limits the write to BE EF: the third byte at 0x12 stays 00, and the other tag
        // is unchanged.
        rf.writeOneTag(RFIDBank.USER, (short) 0x10, (short) 2, PWD, hex("BEEF99"), target, 3000);
        assertEquals("BEEF00", hex(device.readMemory(target, USER, 0x10, 3)));
        assertEquals("0000", hex(device.readMemory(hex("E2001234"), USER, 0x10, 2)));

        rf.lockOneTag((byte) USER, RFIDScannerSettings.RFIDLock.LOCK, PWD, target, 3000);
        RFIDException refused = assertThrows(RFIDException.class,
                () -> rf.writeOneTag(RFIDBank.USER, (short) 0x10, (short) 2, PWD, hex("1111"), target, 3000));
        // The device answers a write to the locked bank with its locked result, which the SDK
        // raises with this code.
        assertEquals(ErrorCode.SCANNER_ACCESS_LOCK_MEMORY, refused.getErrorCode());
        assertEquals("BEEF", hex(device.readMemory(target, USER, 0x10, 2)));

        // A killed tag no longer answers, so the inventory finds only E2001234.
        rf.killOneTag(PWD, target, 3000);
        BlockingQueue<RFIDData> tags = reported(rf);
        device.pressTrigger();
        rf.openInventory();
        assertEquals("E2001234", hex(next(tags).getUII()));
        assertTrue(quiet(tags));
        rf.close();
    }

    @Test
    public void navigationTagsLightUpAndReportTheirStatus() throws Exception {
        RFIDScanner.NavigationTag nav = claim().getRFIDScanner().getNavigationTag();
        // On the device these 12-byte UIIs sit behind 2 extra leading bytes; the device still
        // matches them because it also compares a UII without its first 2 bytes.
        byte[] a = hex("112233445566778899AABBCC"), b = hex("FFEEDDCCBBAA998877665544");
        device.addTag("0080" + hex(a)).banks[USER][0x200] = (byte) 0x80; // battery bit
        device.addTag("0880" + hex(b));
        device.addTag("E2001234"); // not a navigation tag

        nav.lightOn(a);
        // Lighting a tag writes 0002 at USER address 0x218.
        assertEquals("0002", hex(device.readMemory(a, USER, 0x218, 2)));
        device.pressTrigger();
        TagStatus one = nav.getTagStatus(a);
        assertArrayEquals(a, one.uii);
        assertEquals(asList(1, 1), asList(one.light, one.battery));
        TagStatus[] all = nav.getTagStatusAll();
        // E2001234 is not listed, and the two tags come in no fixed order, so the other one is
        // picked by its UII.
        assertEquals(2, all.length);
        TagStatus other = Arrays.equals(all[0].uii, b) ? all[0] : all[1];
        assertArrayEquals(b, other.uii);
        assertEquals(asList(0, 0), asList(other.light, other.battery));

        // lightOffAll returns the UIIs it switched off as hex strings and clears 0x218 again.
        assertEquals(new HashSet<>(asList(hex(a), hex(b))), new HashSet<>(asList(nav.lightOffAll())));
        assertEquals("0000", hex(device.readMemory(a, USER, 0x218, 2)));
        device.releaseTrigger();

        nav.startLightOnByTrigger(b);
        device.pressTrigger();
        // The light follows the key on another thread, so the state is polled rather than read
        // once.
        assertTrue(eventually(() -> hex(device.readMemory(b, USER, 0x218, 2)).equals("0002")));
        device.releaseTrigger();
        assertTrue(eventually(() -> hex(device.readMemory(b, USER, 0x218, 2)).equals("0000")));
        nav.stopLightOnByTrigger();
        // Stopping turns the key reports off, which the device sees as KSRES,00.
        assertTrue(device.waitForCommand("KSRES,00", 1000) != null);

        nav.startLightOnByTrigger(a);
        nav.stopLightOnByTrigger(); // at once, before the new thread has run
        device.pressTrigger();
        Thread.sleep(500); // time enough for a still-running thread to light the tag
        assertEquals("0000", hex(device.readMemory(a, USER, 0x218, 2)));
    }

    @Test
    public void epdPanelsAreDrawnStoredAndWrittenToTheTag() throws Exception {
        RFIDScanner.EPD epd = claim().getRFIDScanner().getEPD();
        // White leaves every pixel bit at 0 (1 is black), as the untouched right half shows.
        epd.createWorkPanel(16, 2, RFIDColor.WHITE);
        // The 8x2 image 81 02 sets the first byte of each 2-byte row, giving 81 00 02 00.
        epd.editWorkPanel(0, 0, 8, 2, RFIDColor.NONE, hex("8102"));
        epd.savePanel(1);
        RFIDScanner.EPDBitmap drawn = epd.uploadPanel(1);
        assertEquals(asList(16, 2), asList(drawn.width, drawn.height));
        assertEquals("81000200", hex(drawn.data));

        byte[] image = hex("03FFC3A91122"); // 03 is ETX; C3 A9 is a valid UTF-8 sequence
        // Six bytes are 3 rows of 2 bytes for an image 16 pixels wide.
        epd.downloadPanel(2, 16, 3, image);
        epd.loadPanel(2);
        // Loading slot 2 and saving it as slot 3 passes the image through the work panel
        // unchanged.
        epd.savePanel(3);
        RFIDScanner.EPDBitmap loaded = epd.uploadPanel(3);
        assertEquals(asList(16, 3), asList(loaded.width, loaded.height));
        assertArrayEquals(image, loaded.data);

        ScannerDevice.Tag tag = device.addTag("E2001234");
        epd.writeEpaper(3, PWD, hex("E2001234"), 3000);
        assertArrayEquals(image, tag.epaper);
    }
}
