/*
 * Stand-in for the handheld barcode + UHF RFID scanner at the device end of the Bluetooth SPP link.
 * It plays the device end of the byte stream and speaks the protocol the SDK's own code defines
 * (../shared/protocol.md): it keeps what it is set to and answers gets with it, holds the tags in
 * range and reports them while a read is open and the trigger is down, changes tag memory on
 * write, reports queued barcodes while the barcode reader is open, sends trigger press/release,
 * and takes a firmware image over XMODEM-1K. ScannerLink joins it to a Robolectric socket.
 */
package standin;

import com.mellerix.scannersdk.Util.CRC16;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ScannerDevice {

    private static final byte STX = 0x02, ETX = 0x03, EOT = 0x04, ACK = 0x06, NAK = 0x15;
    private static final String OK = "00000000";
    /** Tag results in RFIB packets (little-endian on the wire). */
    public static final int RESULT_OK = 0x0000, RESULT_MEM_RANGE = 0x0203, RESULT_LOCKED = 0x0204;
    /** Memory banks, as numbered in the commands. */
    public static final int RESERVED = 0, UII = 1, TID = 2, USER = 3;

    /**
     * A tag in range of the reader. Its UII and PC live in the UII bank as on a real tag (CRC, PC,
     * UII), so writing that bank changes what the tag reports.
     */
    public static class Tag {
        public int rssi = -600;
        public int antenna = 1, polarization = 1, channel = 0, phase = 0, profile = 1;
        /** RESERVED (kill + access password), UII (CRC, PC, UII), TID, USER (0x220 bytes); byte-addressed. */
        public final byte[][] banks = new byte[4][];
        public final boolean[] locked = new boolean[4];
        public boolean killed;
        /** Image bytes last written with RFUEPU (the panel slot it named). */
        public byte[] epaper;

        public Tag(byte[] uii) {
            banks[RESERVED] = new byte[8];
            banks[UII] = new byte[4 + uii.length];
            System.arraycopy(uii, 0, banks[UII], 4, uii.length);
            setPc(((uii.length + 1) / 2) << 11);
            banks[TID] = new byte[12];
            banks[TID][0] = (byte) 0xE2;
            banks[USER] = new byte[0x220];
        }

        public static Tag hex(String uiiHex) {
            return new Tag(fromHex(uiiHex));
        }

        public int pc() {
            return (banks[UII][2] & 0xFF) << 8 | (banks[UII][3] & 0xFF);
        }

        public void setPc(int pc) {
            banks[UII][2] = (byte) (pc >> 8);
            banks[UII][3] = (byte) pc;
        }

        /** The UII: as many words as the PC says, as far as the bank goes. */
        public byte[] uii() {
            return Arrays.copyOfRange(banks[UII], 4, Math.min(banks[UII].length, 4 + 2 * (pc() >> 11)));
        }
    }

    /** An image: width, height and bytes, 1 bit per pixel, rows of (w+7)/8 bytes, MSB left, 1 = black. */
    private static class Panel {
        final int w, h;
        final byte[] data;

        Panel(int w, int h, byte[] data) {
            this.w = w;
            this.h = h;
            this.data = data.clone();
        }
    }

    private static class Filter {
        int bank;
        long bitOffset;
        int bitLength;
        byte[] data;
    }

    // Device information, set by tests.
    public volatile String model = "STANDIN-1", rfDest = "JP", version = "Ver. 1.03";
    public volatile String serial = "123456", partNumber = "PN12345678";
    public volatile boolean has1D = false, has2D = true, hasRfid = true;
    /** 1: under 10 %, 2: under 40 %, 3: over 40 %. */
    public volatile int battery = 3;
    /** Commands the device refuses: name -> the code it answers "NAME,<code>" with (e.g. NOT_SUPPORT), changing nothing. */
    public final Map<String, String> refuse = new java.util.concurrent.ConcurrentHashMap<>();

    // Settings kept and echoed. The "key#value" stores: comm params (CPS/CPG), BT params (BPS/BPG),
    // RFID scan params (RFUPS/RFUPG), response format (RFURFS/RFURFG, also the RFIB layout),
    // AutoLink (RFUALPS/RFUALPG); each named by its setter without the final S.
    private final Map<String, Map<String, String>> stores = new HashMap<>();
    private String trigger = "RFUU2";
    private String barSetting, barCode, barOption;
    private final List<Filter> filters = new ArrayList<>();
    private boolean filterOr;

    // Tags, barcodes, trigger.
    private final List<Tag> tags = new ArrayList<>();
    private final Deque<byte[]> barcodes = new ArrayDeque<>();
    private boolean keyDown, softTrigger, keyReport, readerOpen, barcodeSentThisPress;

    // The open inventory or read (until RFUS), the tags it has reported, and the batch.
    private String open;
    private int readBank, readAddr, readSize;
    private byte[] readUii;
    private final List<Tag> reported = new ArrayList<>();
    private final TreeMap<Integer, Tag> batch = new TreeMap<>();
    private int cursor;

    // EPD work panel and slots.
    private Panel work;
    private final Map<Integer, Panel> slots = new HashMap<>();

    // Firmware upgrade.
    private volatile boolean xmodem, blockSeen;
    private long lastC;
    private int nextBlock;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile byte[] firmware;

    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());

    // Transport.
    private static final byte[] CLOSE = new byte[0];
    private volatile boolean running;
    private InputStream in;
    private OutputStream out;
    private final BlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
    private volatile Thread reader, writer;

    public ScannerDevice() {
        powerOn("03");
        setAll(store("RFURFS"), "00#00,01#01,02#01,03#01,04#01,05#00,06#00,08#00");
        setAll(store("RFUALPS"), "01#00");
    }

    // ---- transport -------------------------------------------------------------------------

    /** Starts playing the device on these streams (what the SDK writes, what the SDK reads). */
    public void attach(InputStream fromSdk, OutputStream toSdk) {
        stop();
        synchronized (this) {
            in = fromSdk;
            out = toSdk;
            outbox.clear();
            open = null;
            readerOpen = softTrigger = keyReport = xmodem = false;
            running = true;
            reader = new Thread(this::readLoop, "standin-scanner-reader");
            writer = new Thread(this::writeLoop, "standin-scanner-writer");
            reader.setDaemon(true);
            writer.setDaemon(true);
            reader.start();
            writer.start();
        }
    }

    /** Drops the link: closes the device's ends, so the SDK reads end of stream (CLOSE_WAIT). */
    public void dropLink() {
        outbox.add(CLOSE);
    }

    /** Stops the device's threads. */
    public void stop() {
        running = false;
        for (Thread t : new Thread[] {reader, writer}) {
            if (t != null && t != Thread.currentThread()) {
                try {
                    t.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        reader = writer = null;
    }

    /** The only thread that writes to the SDK, so the pipe always sees a live writer. */
    private void writeLoop() {
        OutputStream o = out;
        InputStream i = in;
        while (running) {
            byte[] b;
            try {
                b = outbox.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (b == null) {
                continue;
            }
            try {
                if (b == CLOSE) {
                    o.close();
                    i.close();
                } else {
                    o.write(b);
                    o.flush();
                }
            } catch (IOException e) {
                // The link is gone; what was queued for it is dropped.
            }
        }
    }

    /** Reads n bytes, touching the stream only when bytes are available. */
    private boolean read(byte[] b, int n) throws IOException, InterruptedException {
        int got = 0;
        while (got < n) {
            if (!running) {
                return false;
            }
            int avail = in.available();
            if (avail > 0) {
                int r = in.read(b, got, Math.min(avail, n - got));
                if (r < 0) {
                    return false;
                }
                got += r;
                // A piped writer waiting for room (frames over 1024 bytes) wakes on the pipe's
                // notify or after 1 s; reading without blocking sends no notify, so send one.
                synchronized (in) {
                    in.notifyAll();
                }
            } else {
                if (xmodem && !blockSeen && System.currentTimeMillis() - lastC >= 1000) {
                    sendC();
                }
                Thread.sleep(2);
            }
        }
        return true;
    }

    private void readLoop() {
        byte[] one = new byte[1];
        byte[] digits = new byte[6];
        try {
            while (read(one, 1)) {
                if (xmodem) {
                    xmodemByte(one[0]);
                    continue;
                }
                if (one[0] != STX || !read(digits, 6)) {
                    continue;
                }
                int len;
                try {
                    len = Integer.parseInt(new String(digits, StandardCharsets.US_ASCII), 16);
                } catch (NumberFormatException e) {
                    continue;
                }
                if (len < 12 || len > 0x100000) {
                    continue;
                }
                // The rest of the frame: payload, 4 CRC digits, ETX. Framed by length only.
                byte[] rest = new byte[len - 7];
                if (!read(rest, rest.length)) {
                    return;
                }
                if (len > 12) {
                    try {
                        command(Arrays.copyOf(rest, len - 12));
                    } catch (RuntimeException e) {
                        // Arguments the device cannot read: no reply, as for an unknown command.
                    }
                }
                // len == 12 is the empty keep-alive frame: no reply.
            }
        } catch (IOException | InterruptedException e) {
            // The link ended.
        }
    }

    // ---- frames ----------------------------------------------------------------------------

    /** STX, 6 hex digits of the whole length, type, payload, CRC-16 over offsets 1..len-6, ETX. */
    static byte[] frame(String type, byte[] payload) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(ascii(String.format("%06X", payload.length + 16) + type));
        b.writeBytes(payload);
        byte[] body = b.toByteArray();
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(STX);
        f.writeBytes(body);
        f.writeBytes(ascii(String.format("%04X", CRC16.CRC16CCITT(body))));
        f.write(ETX);
        return f.toByteArray();
    }

    private void send(String type, byte[] payload) {
        outbox.add(frame(type, payload));
    }

    /** OTHR reply NAME,00000000 plus fields (each starting with a comma). */
    private void ok(String name, String fields) {
        send("OTHR", (name + "," + OK + fields).getBytes(StandardCharsets.UTF_8));
    }

    // ---- commands --------------------------------------------------------------------------

    private synchronized void command(byte[] payload) {
        String text = new String(payload, StandardCharsets.UTF_8);
        String name = text.split(",", 2)[0];
        byte[] image = null;
        if (name.equals("RFUPNLI") || name.equals("RFUPNLD")) {
            // Binary frame: ASCII header, then raw image bytes after the header's last comma.
            int commas = name.equals("RFUPNLI") ? 6 : 4;
            int p = 0;
            for (int n = 0; n < commas && p < payload.length; p++) {
                if (payload[p] == ',') {
                    n++;
                }
            }
            text = new String(payload, 0, Math.max(0, p - 1), StandardCharsets.ISO_8859_1);
            image = Arrays.copyOfRange(payload, p, payload.length);
        }
        commands.add(text);
        String[] a = text.split(",", -1);
        String args = text.length() > name.length() ? text.substring(name.length() + 1) : "";
        if (refuse.containsKey(name)) {
            send("OTHR", ascii(name + "," + refuse.get(name)));
            return;
        }

        switch (name) {
            case "GET_INFO":
                ok(name, ",Model=" + model + ",1D=" + (has1D ? 1 : 0) + ",2D=" + (has2D ? 1 : 0)
                        + ",Rfid=" + (hasRfid ? 1 : 0) + ",RfDest=" + rfDest);
                break;
            case "VER":
                ok(name, "," + version);
                break;
            case "ID":
                ok(name, ",ID.:" + serial);
                break;
            case "IDF":
                ok(name, ",ID.:" + partNumber + serial);
                break;
            case "VBAT":
                ok(name, "," + battery);
                break;
            case "CPS":
            case "BPS":
            case "RFUPS":
            case "RFURFS":
            case "RFUALPS":
                setAll(store(name), args);
                ok(name, "");
                break;
            case "CPG":
            case "BPG":
            case "RFUPG":
            case "RFURFG":
            case "RFUALPG":
                ok(name, getAll(store(name), a));
                break;
            case "RFUU1":
            case "RFUU2":
            case "RFUU3":
            case "RFUU4":
            case "RFUU5":
                trigger = text;
                ok(name, "");
                break;
            case "RFUUG":
                // Answered under the stored mode's name: RFUUn,00000000[,oneshot].
                String[] t = trigger.split(",", 2);
                ok(t[0], t.length > 1 ? "," + t[1] : "");
                break;
            case "PINIT":
                powerOn(a.length > 1 ? a[1] : "03");
                ok(name, "");
                break;
            case "KSRES":
                keyReport = a.length > 1 && a[1].equals("01");
                ok(name, "");
                break;
            case "KSG":
                ok(name, ",01#" + (keyDown ? "01" : "00"));
                break;
            case "STRIGGERS":
                softTrigger = a.length > 1 && a[1].equals("01");
                ok(name, "");
                scan();
                break;
            case "RFUI":
                open = name;
                reported.clear();
                ok(name, "");
                scan();
                break;
            case "RFUR":
            case "RFURU":
                open = name;
                readBank = Integer.parseInt(a[1], 16);
                readAddr = Integer.parseInt(a[2], 16);
                readSize = Integer.parseInt(a[3], 16);
                readUii = a.length > 5 ? fromHex(a[5]) : null;
                reported.clear();
                ok(name, "");
                scan();
                break;
            case "RFUS":
                open = null;
                ok(name, "");
                break;
            case "RFUC":
                reported.clear();
                ok(name, "");
                scan();
                break;
            case "BATCH_SEEK":
                if (a.length > 2) {
                    cursor = Integer.parseInt(a[2]);
                } else {
                    batch.clear();
                    cursor = 0;
                }
                ok(name, "");
                break;
            case "BATCH_GETCOUNT":
                ok(name, "," + batch.tailMap(cursor).size());
                break;
            case "BATCH_PULLDATA":
                ok(name, "");
                for (Map.Entry<Integer, Tag> e : batch.tailMap(cursor).entrySet()) {
                    send("RFIB", record("RFUGI", e.getKey(), e.getValue(), true).toByteArray());
                }
                break;
            case "RFUFS0":
                setFilters(a);
                ok(name, "");
                break;
            case "RFUW":
            case "RFUWU":
                ok(name, "");
                write(Integer.parseInt(a[1], 16), Integer.parseInt(a[2], 16), fromHex(a[4]), uiiArg(a, 5));
                break;
            case "RFUL":
            case "RFULU":
                ok(name, "");
                lock(Integer.parseInt(a[1], 16), a[2], uiiArg(a, 4));
                break;
            case "RFUK":
            case "RFUKU": {
                ok(name, "");
                Tag tag = target(uiiArg(a, 2));
                ByteArrayOutputStream b = answer("RFUGK", tag);
                if (tag != null) {
                    tag.killed = true;
                }
                finish(b, tag, RESULT_OK);
                break;
            }
            case "RFUEPU": {
                ok(name, "");
                Tag tag = target(uiiArg(a, 3));
                ByteArrayOutputStream b = answer("RFUGEP", tag);
                Panel p = slots.get(Integer.parseInt(a[1]));
                if (tag != null) {
                    tag.epaper = p == null ? new byte[0] : p.data.clone();
                }
                finish(b, tag, RESULT_OK);
                break;
            }
            case "RFUPNLC": {
                int w = Integer.parseInt(a[2]), h = Integer.parseInt(a[3]);
                byte[] pixels = new byte[(w + 7) / 8 * h];
                Arrays.fill(pixels, a[1].equals("01") ? (byte) 0xFF : 0);
                work = new Panel(w, h, pixels);
                ok(name, "");
                break;
            }
            case "RFUPNLI":
                draw(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]),
                        Integer.parseInt(a[4]), Integer.parseInt(a[5]), image);
                ok(name, "");
                break;
            case "RFUPNLS":
                if (work != null) {
                    slots.put(Integer.parseInt(a[1]), new Panel(work.w, work.h, work.data));
                }
                ok(name, "");
                break;
            case "RFUPNLL": {
                Panel p = slots.get(Integer.parseInt(a[1]));
                if (p != null) {
                    work = new Panel(p.w, p.h, p.data);
                }
                ok(name, "");
                break;
            }
            case "RFUPNLD":
                slots.put(Integer.parseInt(a[1]), new Panel(Integer.parseInt(a[2]), Integer.parseInt(a[3]), image));
                ok(name, "");
                break;
            case "RFUPNLU": {
                // The only binary OTHR reply: RFUPNLU,00000000,<w>,<h>,<raw bytes>.
                Panel p = slots.getOrDefault(Integer.parseInt(a[1]), new Panel(0, 0, new byte[0]));
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.writeBytes(ascii(name + "," + OK + "," + p.w + "," + p.h + ","));
                b.writeBytes(p.data);
                send("OTHR", b.toByteArray());
                break;
            }
            case "BAR_SETTING":
                barSetting = args;
                ok(name, "");
                break;
            case "BAR_SETTING_GET":
                ok(name, "," + barSetting);
                break;
            case "BAR_CODE":
                barCode = args;
                ok(name, "");
                break;
            case "BAR_CODE_GET":
                ok(name, "," + barCode);
                break;
            case "BAR_OPTION":
                barOption = args;
                ok(name, "");
                break;
            case "BAR_OPTION_GET":
                ok(name, "," + barOption);
                break;
            case "BAR_OPEN":
                readerOpen = true;
                ok(name, "");
                scan();
                break;
            case "BAR_CLOSE":
                readerOpen = false;
                ok(name, "");
                break;
            case "SYSMDFY2":
                if (a.length > 1 && a[1].equals("02")) {
                    // Raw 'C', no OTHR: the SDK moves to XMODEM on this byte.
                    xmodem = true;
                    blockSeen = false;
                    nextBlock = 1;
                    received.reset();
                    sendC();
                } else {
                    ok(name, "");
                }
                break;
            case "CMU":
            case "CMB":
            case "CPW":
                ok(name, "");
                break;
            default:
                // Buzzer and LED commands; anything else (CommScanner.write() text) gets no reply.
                if (name.matches("B[1-3]|L[23]?[ROBG]")) {
                    ok(name, "");
                }
                break;
        }
    }

    /** Power-on values of the stores PINIT names: 00 comm, 01 BT, 02 RFID, 04 barcode, 03 all. */
    private void powerOn(String what) {
        boolean all = what.equals("03");
        if (all || what.equals("00")) {
            store("CPS").clear();
        }
        if (all || what.equals("01")) {
            store("BPS").clear();
        }
        if (all || what.equals("02")) {
            store("RFUPS").clear();
            setAll(store("RFUPS"), "01#012C,03#012C,04#00000000,20#04,21#00,22#00,23#00,25#00,80#00,81#01,82#03,83#01,84#00");
        }
        if (all || what.equals("04")) {
            barSetting = "00,00,00,00,00,00,00,00,00,00,00";
            barCode = "M";
            barOption = "00,00,00,00,00,00,00,00,00";
        }
    }

    /** The store a setter or getter (CPS, CPG, ...) uses. */
    private Map<String, String> store(String command) {
        return stores.computeIfAbsent(command.substring(0, command.length() - 1), k -> new LinkedHashMap<>());
    }

    /** Stores each "key#value" item. */
    private static void setAll(Map<String, String> store, String args) {
        for (String item : args.split(",")) {
            int p = item.indexOf('#');
            if (p > 0) {
                store.put(item.substring(0, p), item.substring(p + 1));
            }
        }
    }

    /** ",key#value" for each asked key the store holds. */
    private static String getAll(Map<String, String> store, String[] a) {
        StringBuilder s = new StringBuilder();
        for (int i = 1; i < a.length; i++) {
            if (store.containsKey(a[i])) {
                s.append(',').append(a[i]).append('#').append(store.get(a[i]));
            }
        }
        return s.toString();
    }

    private boolean flag(String item) {
        return "01".equals(store("RFURFS").get(item));
    }

    private static byte[] uiiArg(String[] a, int i) {
        return a.length > i && !a[i].isEmpty() ? fromHex(a[i]) : null;
    }

    // ---- filters ---------------------------------------------------------------------------

    /** RFUFS0 clears; RFUFS0,op,bank#bitOffset#bitLength#data,... sets (a group after a full one of 6 adds). */
    private void setFilters(String[] a) {
        boolean or = a.length > 1 && !a[1].equals("00");
        if (a.length < 3 || filters.size() % 6 != 0 || filters.isEmpty() || or != filterOr) {
            filters.clear();
        }
        filterOr = or;
        for (int i = 2; i < a.length; i++) {
            String[] f = a[i].split("#", -1);
            Filter filter = new Filter();
            filter.bank = Integer.parseInt(f[0], 16);
            filter.bitOffset = Long.parseLong(f[1], 16);
            filter.bitLength = Integer.parseInt(f[2], 16);
            filter.data = fromHex(f[3]);
            filters.add(filter);
        }
    }

    private boolean passes(Tag tag) {
        if (filters.isEmpty()) {
            return true;
        }
        for (Filter f : filters) {
            if (matches(tag, f) == filterOr) {
                return filterOr;
            }
        }
        return !filterOr;
    }

    private static boolean matches(Tag tag, Filter f) {
        byte[] bank = tag.banks[f.bank];
        for (int i = 0; i < f.bitLength; i++) {
            long p = f.bitOffset + i;
            if (p / 8 >= bank.length || i / 8 >= f.data.length) {
                return false;
            }
            int have = bank[(int) (p / 8)] >> (7 - (int) (p % 8)) & 1;
            int want = f.data[i / 8] >> (7 - i % 8) & 1;
            if (have != want) {
                return false;
            }
        }
        return true;
    }

    // ---- tags ------------------------------------------------------------------------------

    private static boolean sameUii(Tag tag, byte[] uii) {
        byte[] u = tag.uii();
        return Arrays.equals(u, uii)
                || (u.length == uii.length + 2 && Arrays.equals(Arrays.copyOfRange(u, 2, u.length), uii));
    }

    /** The tags that answer now: in range, not killed, passing the filters. */
    private List<Tag> answering() {
        List<Tag> list = new ArrayList<>();
        for (Tag tag : tags) {
            if (!tag.killed && passes(tag)) {
                list.add(tag);
            }
        }
        return list;
    }

    /** The tag a write/lock/kill addresses: the one with this UII, or the first answering. */
    private Tag target(byte[] uii) {
        for (Tag tag : answering()) {
            if (uii == null || sameUii(tag, uii)) {
                return tag;
            }
        }
        return null;
    }

    /** Reports what the open inventory/read and the open barcode reader see while the trigger is down. */
    private void scan() {
        if (!(keyDown || softTrigger)) {
            return;
        }
        if (open != null) {
            for (Tag tag : answering()) {
                if (reported.contains(tag) || (open.equals("RFURU") && !sameUii(tag, readUii))) {
                    continue;
                }
                reported.add(tag);
                int index = cursor++;
                batch.put(index, tag);
                if (open.equals("RFUI")) {
                    send("RFIB", record("RFUGI", index, tag, true).toByteArray());
                } else {
                    ByteArrayOutputStream b = record("RFUGR", index, tag, true);
                    byte[] bank = tag.banks[readBank];
                    if (readAddr + readSize <= bank.length) {
                        le(b, RESULT_OK, 2);
                        le(b, readSize, 2);
                        b.write(bank, readAddr, readSize);
                    } else {
                        le(b, RESULT_MEM_RANGE, 2);
                    }
                    send("RFIB", b.toByteArray());
                }
            }
        }
        if (readerOpen && !barcodeSentThisPress && !barcodes.isEmpty()) {
            barcodeSentThisPress = true;
            send("BARC", barcodes.poll());
        }
    }

    /** NAME, index, UII length, UII, then RSSI, PC, antenna, polarization, ch, phase, [profile] per the format. */
    private ByteArrayOutputStream record(String name, int index, Tag tag, boolean profile) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(ascii(name + ","));
        le(b, index, 4);
        byte[] uii = tag.uii();
        le(b, uii.length, 2);
        b.writeBytes(uii);
        if (flag("02")) {
            le(b, tag.rssi, 2);
        }
        if (flag("01")) {
            b.write(tag.pc() >> 8);
            b.write(tag.pc());
        }
        if (flag("03")) {
            b.write(tag.antenna);
        }
        if (flag("04")) {
            b.write(tag.polarization);
        }
        if (flag("05")) {
            b.write(tag.channel);
        }
        if (flag("06")) {
            b.write(tag.phase);
        }
        if (profile && flag("08")) {
            b.write(tag.profile >> 8);
            b.write(tag.profile);
        }
        return b;
    }

    /**
     * Start of an RFUGW/L/K/EP result packet for the tag that answered (built before the operation
     * changes it). With no tag: UII length 0, which the SDK reads as "no tag answered".
     */
    private ByteArrayOutputStream answer(String name, Tag tag) {
        if (tag != null) {
            return record(name, 0, tag, false);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(ascii(name + ","));
        le(b, 0, 4);
        le(b, 0, 2);
        return b;
    }

    private void finish(ByteArrayOutputStream b, Tag tag, int result) {
        if (tag != null) {
            le(b, result, 2);
        }
        send("RFIB", b.toByteArray());
    }

    private void write(int bank, int addr, byte[] data, byte[] uii) {
        Tag tag = target(uii);
        ByteArrayOutputStream b = answer("RFUGW", tag);
        int r = RESULT_OK;
        if (tag != null) {
            if (tag.locked[bank]) {
                r = RESULT_LOCKED;
            } else if (addr + data.length > tag.banks[bank].length) {
                r = RESULT_MEM_RANGE;
            } else {
                System.arraycopy(data, 0, tag.banks[bank], addr, data.length);
            }
        }
        finish(b, tag, r);
    }

    /** Lock target = bank number (00-03); type 00 unlock, 01 lock, 11 permanent lock, 10 permanent unlock. */
    private void lock(int target, String type, byte[] uii) {
        Tag tag = target(uii);
        ByteArrayOutputStream b = answer("RFUGL", tag);
        if (tag != null && target >= 0 && target < 4) {
            tag.locked[target] = type.endsWith("1");
        }
        finish(b, tag, RESULT_OK);
    }

    private void draw(int transparent, int x, int y, int w, int h, byte[] image) {
        if (work == null) {
            return;
        }
        int srcRow = (w + 7) / 8, dstRow = (work.w + 7) / 8;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int s = j * srcRow + i / 8;
                int bit = s < image.length ? image[s] >> (7 - i % 8) & 1 : 0;
                if ((transparent == 1 && bit == 0) || (transparent == 2 && bit == 1)
                        || x + i >= work.w || y + j >= work.h) {
                    continue;
                }
                int d = (y + j) * dstRow + (x + i) / 8;
                int mask = 0x80 >> ((x + i) % 8);
                work.data[d] = (byte) (bit == 1 ? work.data[d] | mask : work.data[d] & ~mask);
            }
        }
    }

    // ---- firmware upgrade (XMODEM-1K receiver) ---------------------------------------------

    private void sendC() {
        lastC = System.currentTimeMillis();
        outbox.add(new byte[] {'C'});
    }

    private void xmodemByte(byte b) throws IOException, InterruptedException {
        if (b == EOT) {
            outbox.add(new byte[] {ACK});
            byte[] fw = received.toByteArray();
            int n = fw.length;
            while (n > 0 && fw[n - 1] == 0x1A) {
                n--;
            }
            firmware = Arrays.copyOf(fw, n);
            xmodem = false;
            // The SDK must have left UPDATING before the final reply's STX arrives.
            Thread.sleep(700);
            synchronized (this) {
                ok("SYSMDFY2", "");
            }
            return;
        }
        if (b != STX) {
            return;
        }
        blockSeen = true;
        byte[] block = new byte[1028];
        if (!read(block, block.length)) {
            return;
        }
        int number = block[0] & 0xFF;
        byte[] data = Arrays.copyOfRange(block, 2, 1026);
        int crc = (block[1026] & 0xFF) << 8 | (block[1027] & 0xFF);
        if ((number ^ (block[1] & 0xFF)) != 0xFF || CRC16.CRC16CCITT(data) != crc) {
            outbox.add(new byte[] {NAK});
        } else if (number == (nextBlock & 0xFF)) {
            received.writeBytes(data);
            nextBlock++;
            outbox.add(new byte[] {ACK});
        } else if (number == ((nextBlock - 1) & 0xFF)) {
            outbox.add(new byte[] {ACK});
        } else {
            outbox.add(new byte[] {NAK});
        }
    }

    // ---- what tests feed and read ----------------------------------------------------------

    public synchronized Tag addTag(Tag tag) {
        tags.add(tag);
        scan();
        return tag;
    }

    public synchronized Tag addTag(String uiiHex) {
        return addTag(Tag.hex(uiiHex));
    }

    public synchronized void removeTag(Tag tag) {
        tags.remove(tag);
    }

    /** Sends one packet of this type and payload as given (what the device sends in forms it does not build itself). */
    public void sendPacket(String type, byte[] payload) {
        send(type, payload);
    }

    /** The tag in range with this UII (full, or without its first 2 bytes), or null. */
    public synchronized Tag tag(byte[] uii) {
        for (Tag tag : tags) {
            if (sameUii(tag, uii)) {
                return tag;
            }
        }
        return null;
    }

    /** A copy of len bytes of a tag's bank from byte address addr. */
    public synchronized byte[] readMemory(byte[] uii, int bank, int addr, int len) {
        return Arrays.copyOfRange(tag(uii).banks[bank], addr, addr + len);
    }

    /** Queues a barcode the reader will see on the next trigger press while it is open. */
    public synchronized void queueBarcode(byte[] data, char symbology, String aim) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // One skipped byte, then one record: symbology, AIM id, 6 hex data length, 4 hex private length, data.
        b.writeBytes(ascii("0" + symbology + aim + String.format("%06X", data.length) + "0000"));
        b.writeBytes(data);
        barcodes.add(b.toByteArray());
        scan();
    }

    public void queueQr(String text) {
        queueBarcode(text.getBytes(StandardCharsets.UTF_8), 'Q', "]Q1");
    }

    public synchronized void pressTrigger() {
        keyDown = true;
        if (keyReport) {
            send("KSTA", new byte[] {1});
        }
        scan();
    }

    public synchronized void releaseTrigger() {
        keyDown = false;
        barcodeSentThisPress = false;
        if (keyReport) {
            send("KSTA", new byte[] {0});
        }
    }

    /** The command texts received so far (binary frames: their text header). */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    public void clearCommands() {
        commands.clear();
    }

    /** Waits for a received command starting with prefix; null after timeoutMs. */
    public String waitForCommand(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (String c : commands()) {
                if (c.startsWith(prefix)) {
                    return c;
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The firmware image received by the last upgrade (trailing 0x1A padding removed), or null. */
    public byte[] firmware() {
        return firmware;
    }

    // ---- bytes -----------------------------------------------------------------------------

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void le(ByteArrayOutputStream b, int value, int n) {
        for (int i = 0; i < n; i++) {
            b.write(value >> (8 * i));
        }
    }

    static byte[] fromHex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
