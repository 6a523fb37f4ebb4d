/*
 * Runs Xmodem1k's sender against a Receiver that replaces SDKCommon's binary send and XMODEM poll,
 * so no link is needed. Each poll takes the next scripted answer, and gets ACK once the script
 * runs out. Every frame written is recorded, and the tests check block numbers, payload, padding,
 * the final EOT, and when the sender gives up.
 */
package com.mellerix.scannersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mellerix.scannersdk.Common.SDKCommon;
import com.mellerix.scannersdk.Util.Xmodem1k;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Random;

/** Rule: XMODEM-1K block numbering, resends and abort, against a receiver that answers from a script. */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE)
public class Xmodem1kTest {
    /**
     * C asks the sender to begin; ACK, NAK and CAN are the XMODEM control bytes, and 0 is none of
     * them.
     */
    private static final int C = 'C', ACK = 0x06, NAK = 0x15, CAN = 0x18, NOTHING = 0;

    /** Records what the sender writes and answers each poll with the next scripted byte, then ACK. */
    private static class Receiver extends SDKCommon {
        final List<byte[]> sent = new ArrayList<>();
        private final Deque<Integer> script = new ArrayDeque<>();

        Receiver(int... answers) {
            Arrays.stream(answers).forEach(script::add);
        }

        @Override
        public boolean sendBinaryCommand(byte[] bytes) {
            sent.add(bytes.clone());
            return true;
        }

        @Override
        public byte getXmodemResponse(int timeoutMs) {
            Integer answer = script.poll();
            // Past the script every answer is ACK, so a failed transfer can only come from the
            // scripted answers.
            return (byte) (answer == null ? ACK : answer);
        }

        @Override
        public ScannerState getScannerState() {
            return ScannerState.OPEN;
        }
    }

    @Test
    public void blocksAreNumberedFrom1To255Then0AndResentUntilAcknowledged() {
        Receiver rx = new Receiver(C, NAK, '?'); // block 1 is refused, then answered with garbage, then ACKed
        // 256 full blocks plus 10 bytes make 257 blocks.
        byte[] image = new byte[256 * 1024 + 10];
        new Random(1).nextBytes(image);
        assertEquals(Xmodem1k.XMODEM_SUCCESS, new Xmodem1k(rx).xmodemSendData(image));

        List<Integer> numbers = new ArrayList<>();
        List<byte[]> blocks = new ArrayList<>();
        for (byte[] b : rx.sent.subList(0, rx.sent.size() - 1)) {
            assertEquals(1029, b.length);
            // Each frame is 1029 bytes: a start byte, the block number, its complement, 1024 data
            // bytes and 2 CRC bytes.
            assertEquals(0xFF, (b[1] ^ b[2]) & 0xFF);
            numbers.add(b[1] & 0xFF);
            blocks.add(Arrays.copyOfRange(b, 3, 1027));
        }
        List<Integer> expected = new ArrayList<>(Arrays.asList(1, 1, 1));
        // Block 1 is sent three times, then numbers run 2 to 257 masked to one byte, so 256
        // becomes 0 and 257 becomes 1.
        for (int n = 2; n <= 257; n++) {
            expected.add(n & 0xFF);
        }
        assertEquals(expected, numbers);
        // The third send, the one acknowledged, carries the first 1024 bytes.
        assertArrayEquals(Arrays.copyOfRange(image, 0, 1024), blocks.get(2));
        byte[] last = Arrays.copyOf(Arrays.copyOfRange(image, 256 * 1024, image.length), 1024);
        // The 10 leftover bytes are padded to 1024 with 0x1A.
        Arrays.fill(last, 10, 1024, (byte) 0x1A);
        assertArrayEquals(last, blocks.get(blocks.size() - 1));
        assertArrayEquals(new byte[] {0x04}, rx.sent.get(rx.sent.size() - 1)); // EOT
    }

    @Test
    public void cancelAbortsAndFourUnansweredSendsGiveUp() {
        Receiver cancelling = new Receiver(C, CAN);
        assertEquals(Xmodem1k.XMODEM_FAILED, new Xmodem1k(cancelling).xmodemSendData(new byte[10]));
        // CAN stops the transfer after the first block, before the default ACK is ever reached.
        assertEquals(1, cancelling.sent.size());

        Receiver silent = new Receiver(C, NOTHING, NOTHING, NOTHING, NOTHING);
        assertEquals(Xmodem1k.XMODEM_FAILED, new Xmodem1k(silent).xmodemSendData(new byte[10]));
        // Four sends and then failure, although a fifth poll would have got ACK.
        assertEquals(4, silent.sent.size());
    }
}
