/*
 * Checks how the SDK pairs text replies with the commands waiting for them, how it turns reply
 * codes into ErrorCode values, and how RFIDData and barcode events decode raw packets. packet()
 * builds the binary tag packets in the same framing as ScannerDevice.frame, so RFIDData can parse
 * them with no session. Two tests use the live link instead. One sends a tag packet that does not
 * parse and then expects the next good tag. The other sends one barcode packet of two records and
 * expects a single event.
 */
package com.mellerix.scannersdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.mellerix.scannersdk.Barcode.BarcodeData;
import com.mellerix.scannersdk.Common.CommException;
import com.mellerix.scannersdk.Common.CommScanner;
import com.mellerix.scannersdk.Dto.ResponceDto;
import com.mellerix.scannersdk.Exception.ErrorCode;
import com.mellerix.scannersdk.Exception.ResponseDtoErrorInfo;
import com.mellerix.scannersdk.Exception.ResponseErrorCode;
import com.mellerix.scannersdk.RFID.RFIDData;
import com.mellerix.scannersdk.RFID.RFIDScanner;
import com.mellerix.scannersdk.Util.CRC16;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The protocol rules: reply matching and error mapping, tag and barcode packet layouts. */
public class ProtocolRulesTest extends ScannerSessionBase {

    @Test
    public void repliesPairWithTheFirstQueuedReplyContainingTheKey() throws Exception {
        CommScanner sc = claim();
        sc.write("VER"); // replies nobody waits for yet
        sc.write("RFUU3");
        // The RFUU lookup passes over the older VER reply because that reply lacks the key, but it
        // leaves it queued, so the VER lookup below still finds it.
        assertEquals("RFUU3,00000000", sc.sdkCommon.getResponse("RFUU").responce);
        assertEquals("VER,00000000," + device.version, sc.sdkCommon.getResponse("VER").responce);

        // Both queued replies have been taken, so this wait runs out after 200 ms and its result
        // maps to COMMUNICATION_TIMEOUT.
        ResponceDto none = sc.sdkCommon.getResponse("VER", 200);
        assertEquals(ErrorCode.COMMUNICATION_TIMEOUT, new ResponseDtoErrorInfo(none).getErrorCode());

        // A refused command is answered as NAME,<code> and changes nothing on the device;
        // getRemainingBattery raises that code as a CommException.
        device.refuse.put("VBAT", "NOT_SUPPORT");
        assertEquals(ErrorCode.NOT_SUPPORT_COMMAND, assertThrows(CommException.class, sc::getRemainingBattery).getErrorCode());
        // Only CPS is refused, so getParams (CPG) succeeds and only the setParams after it throws,
        // with INVALID_STATUS mapped from the numeric code.
        device.refuse.put("CPS", ResponseErrorCode.INVALID_STATUS.getCode());
        assertEquals(ErrorCode.INVALID_STATUS,
                assertThrows(CommException.class, () -> sc.setParams(sc.getParams())).getErrorCode());
    }

    @Test
    public void replyCodesMapToSdkErrors() {
        // Each row pairs an 8-character reply code with its ErrorCode; an all-F code and a code of
        // letters both fall to UNKNOWN.
        Object[][] table = {
                {"00000000", ErrorCode.NONE}, {"TIMEOUT_", ErrorCode.COMMUNICATION_TIMEOUT},
                {"NOT_SUPP", ErrorCode.NOT_SUPPORT_COMMAND}, {"FFFFFFFF", ErrorCode.UNKNOWN}, {"ABCDEFGH", ErrorCode.UNKNOWN},
                {"00000001", ErrorCode.INVALID_COMMAND}, {"00000002", ErrorCode.INVALID_STATUS},
                {"00000003", ErrorCode.SCANNER_CHARGING}, {"00000004", ErrorCode.SCANNER_TRIGGER_MODE},
                {"00000005", ErrorCode.SCANNER_TEMP_ERROR}, {"00000006", ErrorCode.SCANNER_POWER_SHORTAGE_OF_WRITE_MEMORY},
                {"00000007", ErrorCode.EXECUTE}, {"00000008", ErrorCode.INVALID_MODEL}, {"00000009", ErrorCode.INVALID_VERSION},
                {"0000000A", ErrorCode.INVALID_FILE}, {"0000000B", ErrorCode.SCANNER_WRITE_FIRMWARE},
                {"0000000C", ErrorCode.SCANNER_INCOMPLETE_UPGRADE},
        };
        for (Object[] row : table) {
            ResponceDto dto = new ResponceDto();
            dto.errorCode = (String) row[0];
            // The code is the failure message, so a failing row names itself.
            assertEquals((String) row[0], row[1], new ResponseDtoErrorInfo(dto).getErrorCode());
        }
    }

    /**
     * The packet does not say which optional fields it holds; only the eight flags passed to
     * RFIDData decide how its bytes are split.
     */
    @Test
    public void binaryTagPacketsAreLaidOutByTheResponseFlags() {
        // Index, UII, RSSI (little-endian), PC (big-endian), antenna, polarization: the power-on flags.
        RFIDData inventory = new RFIDData(packet("RFUGI", "01000000" + "0400E2001234" + "10FC" + "3000" + "01" + "03"),
                true, true, true, true, true, false, false, false);
        // Index bytes 01000000 read little-endian as 1, UII length 0400 as 4, so the next four
        // bytes E2001234 are the UII; RSSI bytes 10 FC give 0xFC10, PC bytes 30 00 give 0x3000.
        assertEquals("E2001234", hex(inventory.getUII()));
        // The channel flag is off, so the channel reads back as -1.
        assertEquals(asList(1, 0xFC10, 0x3000, 1, 3, -1), asList(inventory.getIndex(), inventory.getRSSI(),
                inventory.getPC(), (int) inventory.getAntenna(), (int) inventory.getPolarization(), (int) inventory.getCh()));

        // Every item on, then the result and the data read.
        RFIDData read = new RFIDData(packet("RFUGR", "02000000" + "0200ABCD" + "10FC" + "1000" + "02" + "01" + "07" + "09" + "0102"
                + "0000" + "0300C3A901"), true, true, true, true, true, true, true, true);
        // With every flag on, channel 07 and phase 09 follow polarization, then the profile bytes
        // 01 02 read big-endian as 0x0102.
        assertEquals(asList(2, 0x1000, 7, 9, 0x0102), asList(read.getIndex(), read.getPC(), (int) read.getCh(),
                (int) read.getPhase(), read.getAutoLinkProfile()));
        // After the profile come the result 0000, which is OK, then the length 0300, which is 3,
        // then the three data bytes.
        assertEquals(RFIDData.RFIDResult.OK, read.getResult());
        assertEquals("C3A901", hex(read.getData()));

        // Only the index: the result follows the UII, and a failed read carries no data.
        RFIDData refused = new RFIDData(packet("RFUGR", "03000000" + "0200ABCD" + "0302"),
                true, false, false, false, false, false, false, false);
        // Fields whose flags are off read as -1.
        assertEquals(asList(-1, -1), asList(refused.getRSSI(), refused.getPC()));
        // Result bytes 03 02 read little-endian as 0x0203, which maps to ERROR_MEM_RANGE.
        assertEquals(RFIDData.RFIDResult.ERROR_MEM_RANGE, refused.getResult());
        assertEquals(0, refused.getData().length);

        // The text format: hex fields, PC before RSSI.
        RFIDData text = new RFIDData("RFUGR,E2001234,3000,FC10,1,3,0000,C3A90102", true, true, true, true);
        assertEquals("E2001234", hex(text.getUII()));
        assertEquals(asList(0x3000, 0xFC10, 1, 3), asList(text.getPC(), text.getRSSI(), (int) text.getAntenna(),
                (int) text.getPolarization()));
        assertEquals("C3A90102", hex(text.getData()));
    }

    /** Rule: a tag packet that does not parse is dropped, and the session reads on. */
    @Test
    public void unparsedTagPacketIsDropped() throws Exception {
        RFIDScanner rf = claim().getRFIDScanner();
        BlockingQueue<RFIDData> tags = reported(rf);
        device.sendPacket("RFID", ascii("RFUGR,E2001234,3000,FC10,1,3,0201")); // a result the SDK does not list
        device.addTag("E2005678");
        // The bad packet and the new tag both arrive with no inventory open, so a reported tag can
        // only come from the inventory opened next.
        device.pressTrigger();
        rf.openInventory();
        // The bad packet put nothing in the queue, so the first item is the real tag, which shows
        // the session kept reading.
        assertEquals("E2005678", hex(next(tags).getUII()));
        rf.close();
    }

    @Test
    public void barcodePacketOfSeveralRecordsIsOneEvent() throws Exception {
        BlockingQueue<List<BarcodeData>> events = new LinkedBlockingQueue<>();
        // Each event's whole list becomes one queue item, so one item means one event.
        claim().getBarcodeScanner().setDataDelegate((s, e) -> events.add(e.getBarcodeData()));
        // A skipped byte, then records: symbology, AIM id, 6 hex data length, 4 hex private length, data.
        device.sendPacket("BARC", ascii("0" + "A]E000000D0000" + "4901234567894" + "Q]Q10000050000" + "HELLO"));
        // Data length 00000D is 13, the digits of 4901234567894, and 000005 is 5, the letters of
        // HELLO.
        List<BarcodeData> codes = next(events);
        assertEquals(2, codes.size());
        assertEquals(asList("A", "]E0", "4901234567894"), asList(codes.get(0).getSymbologyDenso(),
                codes.get(0).getSymbologyAim(), new String(codes.get(0).getData(), StandardCharsets.US_ASCII)));
        assertEquals(asList("Q", "]Q1"), asList(codes.get(1).getSymbologyDenso(), codes.get(1).getSymbologyAim()));
        assertArrayEquals(ascii("HELLO"), codes.get(1).getData());
    }

    /** An RFIB packet: STX, length, type, "NAME," and the binary fields, CRC, ETX. */
    private static byte[] packet(String name, String hexFields) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.writeBytes(ascii(name + ","));
        payload.writeBytes(hex(hexFields));
        ByteArrayOutputStream body = new ByteArrayOutputStream(); // what the CRC covers
        // The length counts the whole frame: the payload plus 16 for STX, 6 length digits, 4 type
        // letters, 4 CRC digits and ETX. For the inventory packet above, 6 name bytes and 16 field
        // bytes give 38, written 000026.
        body.writeBytes(ascii(String.format("%06X", payload.size() + 16) + "RFIB"));
        body.writeBytes(payload.toByteArray());
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(0x02);
        p.writeBytes(body.toByteArray());
        // The CRC covers the length digits, the type and the payload, but not STX; it is written
        // as 4 hex digits.
        p.writeBytes(ascii(String.format("%04X", CRC16.CRC16CCITT(body.toByteArray()))));
        p.write(0x03);
        return p.toByteArray();
    }

    private static byte[] ascii(String s) {
        // ISO-8859-1 turns each char up to 0xFF into one byte of the same value, so char counts
        // equal byte counts.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
