package android.device;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the terminal's contactless (PICC) card reader (not the real one). picc.in in the
 * device folder (see DeviceFiles) holds the cards in the field, in SmartCard's lines, each starting
 * with "card UID ATQA SAK MODE [ATS]" (hex; ATQA as the card sends it, e.g. 0400; MODE A or B). A
 * card is in the field while its lines stay in the file. APDUs are answered by SmartCard. M1 blocks
 * are the card's block lines: unlisted data blocks are zeros, unlisted sector trailers hold the
 * transport keys FFFFFFFFFFFF; a sector must be authenticated with its trailer's key A or B first.
 */
public class PiccManager {
    /** request's answer when more than one card is in the field. */
    public static final int MULTI_CARD = -10499;
    private static final byte[] TRAILER = SmartCard.HEX.parseHex("FFFFFFFFFFFFFF078069FFFFFFFFFFFF");
    private SmartCard selected;
    private int authSector = -1;
    private Integer register;

    public int open() {
        return 0;
    }

    public int close() {
        return deactivate((byte) 0);
    }

    public int deactivate(byte mode) {
        selected = null;
        authSector = -1;
        register = null;
        return 0;
    }

    /** The card in the field: its mode in mode[0], its ATQA in atqa; returns the ATQA's length. */
    public int request(byte[] mode, byte[] atqa) {
        List<SmartCard> cards = SmartCard.read("picc.in");
        if (cards.size() != 1) {
            try {
                Thread.sleep(50); // a poll's wait
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return cards.isEmpty() ? -1 : MULTI_CARD;
        }
        mode[0] = (byte) cards.get(0).fields[4].charAt(0);
        return copy(cards.get(0).fields[2], atqa);
    }

    /** Selects the card in the field: its UID in uid, its SAK in sak[0]; returns the UID's length. */
    public int antisel(byte[] uid, byte[] sak) {
        List<SmartCard> cards = SmartCard.read("picc.in");
        if (cards.size() != 1) {
            return -1;
        }
        deactivate((byte) 0);
        selected = cards.get(0);
        copy(selected.fields[3], sak);
        return copy(selected.fields[1], uid);
    }

    /** The selected card's ATS (its UID when it has none); returns its length. */
    public int activateEx(byte[] response) {
        SmartCard card = card();
        if (card == null) {
            return -1;
        }
        card.reset();
        return copy(card.fields[card.fields.length > 5 ? 5 : 1], response);
    }

    /** Response data in out and the status word in sw; returns the data's length. */
    public int apduTransmit(byte[] apdu, int len, byte[] out, byte[] sw) {
        SmartCard card = card();
        if (card == null) {
            return -1;
        }
        byte[] r = card.transmit(Arrays.copyOf(apdu, len));
        if (r.length - 2 > out.length) {
            return -1;
        }
        System.arraycopy(r, 0, out, 0, r.length - 2);
        System.arraycopy(r, r.length - 2, sw, 0, 2);
        return r.length - 2;
    }

    /** Selects the identity card (type B) in the field; 0 when there is one. */
    public int idcard_init() {
        List<SmartCard> cards = SmartCard.read("picc.in");
        if (cards.size() != 1 || !cards.get(0).fields[4].equals("B")) {
            return -1;
        }
        selected = cards.get(0);
        selected.reset();
        return 0;
    }

    /** The identity card's answer, data and status word, in out; returns its length. */
    public int idcard_apduTransmit(byte[] apdu, int len, byte[] out) {
        SmartCard card = card();
        if (card == null) {
            return -1;
        }
        byte[] r = card.transmit(Arrays.copyOf(apdu, len));
        System.arraycopy(r, 0, out, 0, r.length);
        return r.length;
    }

    /** keyType 0 key A, 1 key B; the UID must be the selected card's. */
    public int m1_keyAuth(int keyType, int blockNo, int keyLen, byte[] key, int uidLen, byte[] uid) {
        SmartCard card = card();
        authSector = -1;
        if (card == null || keyLen != 6 || !card.fields[1].equals(SmartCard.HEX.formatHex(uid, 0, uidLen))) {
            return -1;
        }
        byte[] trailer = block(card, blockNo < 128 ? blockNo / 4 * 4 + 3 : blockNo / 16 * 16 + 15);
        int from = keyType == 0 ? 0 : 10;
        if (!Arrays.equals(trailer, from, from + 6, key, 0, 6)) {
            return -1;
        }
        authSector = sector(blockNo);
        return 0;
    }

    /** The block's 16 bytes (a trailer's key A reads as zeros); returns 16. */
    public int m1_readBlock(int blockNo, byte[] out) {
        if (!authenticated(blockNo)) {
            return -1;
        }
        byte[] b = block(selected, blockNo).clone();
        if (isTrailer(blockNo)) {
            Arrays.fill(b, 0, 6, (byte) 0);
        }
        System.arraycopy(b, 0, out, 0, Math.min(16, out.length));
        return 16;
    }

    /** Writes 16 bytes; block 0 (the maker's) is read-only. */
    public int m1_writeBlock(int blockNo, int len, byte[] data) {
        if (!authenticated(blockNo) || len != 16 || blockNo == 0) {
            return -1;
        }
        selected.blocks.put(blockNo, Arrays.copyOf(data, 16));
        return 0;
    }

    /** Makes the block a value block holding value. */
    public int m1_init(int blockNo, int value) {
        if (!authenticated(blockNo) || blockNo == 0 || isTrailer(blockNo)) {
            return -1;
        }
        byte[] b = new byte[16];
        for (int i = 0; i < 4; i++) {
            b[i] = b[8 + i] = (byte) (value >> (8 * i));
            b[4 + i] = (byte) ~b[i];
        }
        b[12] = b[14] = (byte) blockNo;
        b[13] = b[15] = (byte) ~blockNo;
        selected.blocks.put(blockNo, b);
        return 0;
    }

    /** The value block's value; -1 when the block is no value block. */
    public int m1_amount(int blockNo) {
        Integer v = value(blockNo);
        return v == null ? -1 : v;
    }

    /** The value, plus amount, goes to the card's transfer buffer. */
    public int m1_increment(int blockNo, int amount) {
        Integer v = value(blockNo);
        register = v == null ? null : v + amount;
        return v == null ? -1 : 0;
    }

    public int m1_decrement(int blockNo, int amount) {
        return m1_increment(blockNo, -amount);
    }

    public int m1_restore(int blockNo) {
        return m1_increment(blockNo, 0);
    }

    /** Writes the transfer buffer into the value block. */
    public int m1_transfer(int blockNo) {
        if (register == null) {
            return -1;
        }
        int v = register;
        register = null;
        return m1_init(blockNo, v);
    }

    private Integer value(int blockNo) {
        if (!authenticated(blockNo)) {
            return null;
        }
        byte[] b = block(selected, blockNo);
        for (int i = 0; i < 4; i++) {
            if (b[i] != b[8 + i] || b[i] != (byte) ~b[4 + i]) {
                return null;
            }
        }
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | b[3] << 24;
    }

    private SmartCard card() {
        return selected != null && SmartCard.read("picc.in").contains(selected) ? selected : null;
    }

    private boolean authenticated(int blockNo) {
        return card() != null && authSector == sector(blockNo);
    }

    private static int sector(int blockNo) {
        return blockNo < 128 ? blockNo / 4 : 32 + (blockNo - 128) / 16;
    }

    private static boolean isTrailer(int blockNo) {
        return blockNo < 128 ? blockNo % 4 == 3 : blockNo % 16 == 15;
    }

    private static byte[] block(SmartCard card, int blockNo) {
        return card.blocks.computeIfAbsent(blockNo, n -> isTrailer(n) ? TRAILER.clone() : new byte[16]);
    }

    private static int copy(String hex, byte[] to) {
        byte[] b = SmartCard.HEX.parseHex(hex);
        System.arraycopy(b, 0, to, 0, b.length);
        return b.length;
    }
}
