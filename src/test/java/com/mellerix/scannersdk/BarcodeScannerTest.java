/*
 * Tests the barcode reader on a session claimed through ScannerSessionBase. The reader must report
 * codes only between openReader and closeReader. A broad set of settings written with setSettings
 * must come back unchanged from getSettings. Codes reach the test through a data delegate that
 * fills a blocking queue: next takes from it, and quiet checks that it stays empty.
 */
package com.mellerix.scannersdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mellerix.scannersdk.Barcode.BarcodeData;
import com.mellerix.scannersdk.Barcode.BarcodeScanner;
import com.mellerix.scannersdk.Dto.BarcodeScannerSettings;
import com.mellerix.scannersdk.Dto.BarcodeScannerSettings.Decode;
import com.mellerix.scannersdk.Dto.BarcodeScannerSettings.Decode.MultiLineMode.Symbology.MultiLineSymbologyType;
import com.mellerix.scannersdk.Dto.BarcodeScannerSettings.Scan;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The barcode reader and its settings. */
public class BarcodeScannerTest extends ScannerSessionBase {

    @Test
    public void openReaderReportsCodesUntilClosed() throws Exception {
        BarcodeScanner bc = claim().getBarcodeScanner();
        BlockingQueue<BarcodeData> codes = new LinkedBlockingQueue<>();
        // One event may carry several codes, so all of them are added to the queue.
        bc.setDataDelegate((s, e) -> codes.addAll(e.getBarcodeData()));
        // The code is queued with its two symbology identifiers, which must come back unchanged,
        // the char A as the string A.
        device.queueBarcode("4901234567894".getBytes(StandardCharsets.US_ASCII), 'A', "]E0");
        device.pressTrigger();
        assertTrue(quiet(codes)); // the reader is closed
        device.releaseTrigger();

        // The code queued before the first press is the one reported now, so a press while the
        // reader was closed did not use it up.
        bc.openReader();
        device.pressTrigger();
        BarcodeData code = next(codes);
        assertEquals("4901234567894", new String(code.getData(), StandardCharsets.US_ASCII));
        assertEquals(asList("A", "]E0"), asList(code.getSymbologyDenso(), code.getSymbologyAim()));
        device.releaseTrigger();

        bc.closeReader();
        // A fresh QR is queued so that silence after closeReader shows the reader is closed, not
        // that nothing was left to read.
        device.queueQr("LATE");
        device.pressTrigger();
        assertTrue(quiet(codes));
    }

    @Test
    public void settingsRoundTrip() throws Exception {
        BarcodeScanner bc = claim().getBarcodeScanner();
        BarcodeScannerSettings set = bc.getSettings();
        set.scan.triggerMode = Scan.TriggerMode.ALTERNATE;
        set.scan.markerMode = Scan.MarkerMode.AHEAD;
        set.scan.lightMode = Scan.LightMode.OFF;
        set.decode.sameBarcodeIntervalTime = 20;
        set.decode.invertMode = Decode.InvertMode.AUTO;
        set.decode.decodeLevel = 12;
        set.decode.lengthMinItfParam = 10;
        set.decode.lengthMinStfParam = 11;
        set.decode.lengthMinCodabarParam = 16;
        set.decode.mirrorReflection = Decode.MirrorReflection.ENABLED;
        set.decode.symbologies.code128.enabled = true;
        set.decode.symbologies.code128.lengthMin = 2;
        set.decode.symbologies.code128.lengthMax = 40;
        set.editing.ean13.reportCheckDigit = true;
        Decode.MultiLineMode multi = set.decode.multiLineMode; // slot 1 stays NONE
        multi.enabled = true;
        multi.symbology2nd.symbologyType = MultiLineSymbologyType.CODE39;
        multi.symbology2nd.lengthMin = 2;
        multi.symbology2nd.lengthMax = 30;
        multi.symbology3rd.symbologyType = MultiLineSymbologyType.INTERLEAVED2OF5;
        multi.symbology3rd.lengthMin = 4;
        multi.symbology3rd.lengthMax = 14;
        // One setSettings call carries scan, decode, editing and multi-line values together, and a
        // single getSettings reads them all back.
        bc.setSettings(set);

        BarcodeScannerSettings got = bc.getSettings();
        assertEquals(asList(Scan.TriggerMode.ALTERNATE, Scan.MarkerMode.AHEAD, Scan.LightMode.OFF),
                asList(got.scan.triggerMode, got.scan.markerMode, got.scan.lightMode));
        // Casting to int makes asList hold Integers that equal the literals, whatever the fields'
        // numeric type.
        assertEquals(asList(20, 12, 10, 11, 16), asList((int) got.decode.sameBarcodeIntervalTime, (int) got.decode.decodeLevel,
                (int) got.decode.lengthMinItfParam, (int) got.decode.lengthMinStfParam, (int) got.decode.lengthMinCodabarParam));
        assertEquals(Decode.InvertMode.AUTO, got.decode.invertMode);
        assertEquals(Decode.MirrorReflection.ENABLED, got.decode.mirrorReflection);
        assertEquals(asList(true, 2, 40), asList(got.decode.symbologies.code128.enabled,
                (int) got.decode.symbologies.code128.lengthMin, (int) got.decode.symbologies.code128.lengthMax));
        // itf stays disabled, so enabling Code 128 did not switch on other symbologies.
        assertFalse(got.decode.symbologies.itf.enabled);
        assertTrue(got.editing.ean13.reportCheckDigit);
        multi = got.decode.multiLineMode;
        assertTrue(multi.enabled);
        // Slot 1 reads back NONE, showing that filling slots 2 and 3 does not move a symbology
        // into slot 1.
        assertEquals(asList(MultiLineSymbologyType.NONE, MultiLineSymbologyType.CODE39, 2, 30, MultiLineSymbologyType.INTERLEAVED2OF5, 4, 14),
                asList(multi.symbology1st.symbologyType, multi.symbology2nd.symbologyType, (int) multi.symbology2nd.lengthMin,
                        (int) multi.symbology2nd.lengthMax, multi.symbology3rd.symbologyType, (int) multi.symbology3rd.lengthMin,
                        (int) multi.symbology3rd.lengthMax));
    }
}
