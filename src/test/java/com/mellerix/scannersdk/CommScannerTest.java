/*
 * Tests the scanner session over Robolectric's Bluetooth: claiming an accepted or bonded scanner,
 * status events and trigger reports, and claiming again after a failed connect or a close. It also
 * covers device info and controls, round trips of parameters and Bluetooth settings, and firmware
 * upgrade. ScannerSessionBase supplies device, whose fields set what the scanner reports, and
 * statuses, which records each status event in order. Its claim and accept give a scanner wired to
 * that device. bonded and bond build paired devices so that CommManager.getScanners can list them.
 */
package com.mellerix.scannersdk;

import static com.mellerix.scannersdk.Const.CommConst.ScannerKeyName.TRIGGER;
import static com.mellerix.scannersdk.Const.CommConst.ScannerKeyStatus.PRESS;
import static com.mellerix.scannersdk.Const.CommConst.ScannerKeyStatus.RELEASE;
import static com.mellerix.scannersdk.Const.CommConst.ScannerStatus.CLAIMED;
import static com.mellerix.scannersdk.Const.CommConst.ScannerStatus.CLOSED;
import static com.mellerix.scannersdk.Const.CommConst.ScannerStatus.CLOSE_WAIT;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.mellerix.scannersdk.Common.CommException;
import com.mellerix.scannersdk.Common.CommManager;
import com.mellerix.scannersdk.Common.CommScanner;
import com.mellerix.scannersdk.Const.CommConst;
import com.mellerix.scannersdk.Dto.CommScannerBtSettings;
import com.mellerix.scannersdk.Dto.CommScannerParams;
import com.mellerix.scannersdk.Exception.ErrorCode;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import standin.ScannerLink;

/** Session, scanner info and controls, parameters, firmware upgrade. */
public class CommScannerTest extends ScannerSessionBase {

    @Test
    public void acceptedScannerIsClaimedReportsTheTriggerAndCloses() throws Exception {
        // These fields feed the info that the claim reads, so they must be set before accept.
        device.model = "SP1-R";
        device.has1D = true;
        device.has2D = false;
        device.rfDest = "EU";
        CommScanner sc = accept();
        assertEquals(ADDRESS, sc.getBTAddress());
        assertEquals(NAME, sc.getBTLocalName());

        // claim reports exactly one CLAIMED status, and the model, type and region are available
        // right after it.
        sc.claim();
        assertEquals(asList(CLAIMED), statuses);
        assertEquals("SP1-R", sc.getModel());
        assertEquals(CommConst.CommScannerType.TYPE_RFID, sc.getType());
        assertEquals("EU", sc.getRegion());

        BlockingQueue<CommConst.ScannerKeyStatus> keys = new LinkedBlockingQueue<>();
        sc.addKeyStatusListener((s, e) -> keys.add(e.getKeyStatus()));
        device.pressTrigger();
        assertEquals(PRESS, next(keys));
        device.releaseTrigger();
        assertEquals(RELEASE, next(keys));

        sc.close();
        assertEquals(asList(CLAIMED, CLOSED), statuses);
        // After close the model reads as null, so the info does not outlast the session.
        assertNull(sc.getModel());
    }

    @Test
    public void droppedLinkReportsCloseWait() throws Exception {
        claim();
        // A link dropped from the device side gives CLOSE_WAIT rather than CLOSED; eventually
        // polls because the status arrives after the drop, not during it.
        device.dropLink();
        assertTrue(eventually(() -> statuses.contains(CLOSE_WAIT)));
        assertEquals(asList(CLAIMED, CLOSE_WAIT), statuses);
    }

    @Test
    public void bondedScannersAreListedAndClaimedAsClient() throws Exception {
        // The two bonded devices have different names, and comparing sets ignores the order that
        // getScanners returns them in.
        bond(bonded("00:11:22:33:44:66", "SP1-A"), bonded("00:11:22:33:44:77", "SP1-B"));
        List<CommScanner> found = CommManager.getScanners();
        assertEquals(new HashSet<>(asList("SP1-A", "SP1-B")),
                found.stream().map(CommScanner::getBTLocalName).collect(Collectors.toSet()));

        scanner = found.get(0);
        // This is set up before claim so that the device can join the connection that claim opens.
        ScannerLink.attachWhenConnected(device, scanner, 5000);
        scanner.claim();
        // A connected server socket in sdkCommon shows that the claim connected to the bonded
        // device as a client.
        assertTrue(scanner.sdkCommon.serverSocket.isConnected());
        assertEquals(device.model, scanner.getModel());
    }

    /** Rule: a connect that throws leaves the scanner closed, so a later claim connects afresh. */
    @Test
    public void failedConnectLeavesClaimUsable() throws Exception {
        BluetoothDevice remote = bonded("00:11:22:33:44:66", "SP1-A");
        bond(remote);
        scanner = CommManager.getScanners().get(0);
        // The shadow hands this same socket to the claim, so the connect exception set on it makes
        // the claim's connect throw.
        BluetoothSocket refused = remote.createRfcommSocketToServiceRecord(CommConst.SPP_UUID);
        shadowOf(refused).setConnectException(new IOException("connection refused"));
        refused.close();

        CommException e = assertThrows(CommException.class, scanner::claim);
        // The failed connect surfaces as a CommException with SESSION_NOT_ESTABLISHED, not as the
        // IOException.
        assertEquals(ErrorCode.SESSION_NOT_ESTABLISHED, e.getErrorCode());

        ShadowBluetoothDevice.reset(); // the next socket asked for is a fresh one
        ScannerLink.attachWhenConnected(device, scanner, 5000);
        scanner.claim();
        assertTrue(scanner.sdkCommon.serverSocket.isConnected());
        assertEquals(device.model, scanner.getModel());
    }

    /** Rule: a closed session is claimed again over a fresh connection. */
    @Test
    public void closedScannerIsClaimedAgain() throws Exception {
        CommScanner sc = claim();
        sc.close();
        device.dropLink(); // the closed link ends at the scanner too
        Thread.sleep(300); // and the closed session's reader reads its end
        ScannerLink.attachWhenConnected(device, sc, 5000);
        sc.claim();
        // statuses keeps the whole history: CLAIMED, then CLOSED from close, then CLAIMED again,
        // with no CLOSE_WAIT from the dropped link.
        assertEquals(asList(CLAIMED, CLOSED, CLAIMED), statuses);
        assertEquals(device.model, sc.getModel());
    }

    @Test
    public void infoAndControlsAnswerFromTheScanner() throws Exception {
        device.version = "Ver. 2.10";
        device.serial = "654321";
        device.partNumber = "AB12345678";
        // A device battery value of 2 is expected to read as UNDER40.
        device.battery = 2;
        CommScanner sc = claim();
        assertEquals("Ver. 2.10", sc.getVersion());
        assertEquals("654321", sc.getSerialNum());
        assertEquals("AB12345678", sc.getPartNum());
        assertEquals(CommConst.CommBattery.UNDER40, sc.getRemainingBattery());

        sc.buzzer(CommConst.CommBuzzerType.B3);
        sc.setLED(CommConst.CommLEDType.LED3, CommConst.CommLEDColor.GREEN);
        // Buzzer B3 and green LED3 are expected to arrive as the commands B3 and L3G.
        assertTrue(device.commands().containsAll(asList("B3", "L3G")));

        // The key status is read without a listener, and the press must show in the very next
        // query.
        assertEquals(RELEASE, sc.getCurrentKeyStatus(TRIGGER));
        device.pressTrigger();
        assertEquals(PRESS, sc.getCurrentKeyStatus(TRIGGER));

        // init resets the communication parameters it names and leaves the Bluetooth ones.
        CommScannerParams params = new CommScannerParams();
        params.powerSave = true;
        sc.setParams(params);
        CommScannerBtSettings bt = new CommScannerBtSettings();
        bt.slave.stealth = true;
        sc.setBtSettings(bt);
        sc.init(CommConst.CommInitType.COMM_PARAMS);
        assertFalse(sc.getParams().powerSave);
        assertTrue(sc.getBtSettings().slave.stealth);
    }

    @Test
    public void parametersAndBluetoothSettingsRoundTrip() throws Exception {
        CommScanner sc = claim();
        CommScannerParams p = new CommScannerParams();
        p.autopoweroff.settings = true;
        p.autopoweroff.duration = 600;
        p.notification.led = true;
        p.notification.sound.buzzer = CommScannerParams.Notification.Sound.Buzzer.DISABLE;
        p.buzzerVolume = CommScannerParams.BuzzerVolume.LOUD;
        p.buzzerTone = CommScannerParams.BuzzerTone.HIGH;
        p.btbutton.reConnect = CommScannerParams.Btbutton.ReConnect.ANY;
        sc.setParams(p);
        // saveParams runs before getParams, so the read also checks that saving keeps the values
        // just set.
        sc.saveParams();
        CommScannerParams got = sc.getParams();
        assertTrue(got.autopoweroff.settings);
        assertEquals(600, got.autopoweroff.duration);
        assertTrue(got.notification.led);
        assertEquals(p.notification.sound.buzzer, got.notification.sound.buzzer);
        assertEquals(p.buzzerVolume, got.buzzerVolume);
        assertEquals(p.buzzerTone, got.buzzerTone);
        assertEquals(p.btbutton.reConnect, got.btbutton.reConnect);

        CommScannerBtSettings bt = new CommScannerBtSettings();
        bt.mode = CommScannerBtSettings.Mode.MASTER;
        bt.slave.waitingTime = CommScannerBtSettings.Slave.WaitingTime.NONE;
        // The master settings name a local-name target while also giving an address and a PIN, and
        // all three must come back as written.
        bt.master.connectedTo = CommScannerBtSettings.Master.ConnectedTo.LocalName;
        bt.master.btAddress = "0011223344AA";
        bt.master.localName = "HANDY-7";
        bt.master.pincode = "1234";
        sc.setBtSettings(bt);
        CommScannerBtSettings btGot = sc.getBtSettings();
        assertEquals(bt.mode, btGot.mode);
        assertEquals(bt.slave.waitingTime, btGot.slave.waitingTime);
        assertEquals(bt.master.connectedTo, btGot.master.connectedTo);
        assertEquals("0011223344AA", btGot.master.btAddress);
        assertEquals("HANDY-7", btGot.master.localName);
        assertEquals("1234", btGot.master.pincode);
    }

    @Test
    public void upgradeFirmwareHandsTheImageToTheScanner() throws Exception {
        CommScanner sc = claim();
        Thread.sleep(2300); // the session's keep-alive, 3 s after opening, then falls inside the exchange
        byte[] image = new byte[1500];
        // The fixed seed 7 gives the same 1500-byte image on every run.
        new Random(7).nextBytes(image);
        image[image.length - 1] = 0x55; // the scanner strips trailing 1A padding
        sc.upgradeFirmware(new ByteArrayInputStream(image));
        // Comparing whole arrays also checks the length, so padding left on or bytes lost would
        // fail.
        assertArrayEquals(image, device.firmware());
        // After the upgrade getVersion still answers with the device's version, so the session
        // keeps working.
        assertEquals(device.version, sc.getVersion());
    }

    /**
     * Makes a Robolectric device for an address, with the given name; it is not bonded until it is
     * passed to bond.
     */
    private static BluetoothDevice bonded(String address, String name) {
        BluetoothDevice remote = ShadowBluetoothDevice.newInstance(address);
        shadowOf(remote).setName(name);
        return remote;
    }

    private static void bond(BluetoothDevice... devices) {
        // Replaces the default adapter's bonded set with just these devices, with duplicates
        // folded by the HashSet.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(asList(devices)));
    }
}
