package android.device;

/**
 * Stand-in for the terminal's contact card reader (not the real one): the IC slot 0 and the PSAM
 * slots 1..8. icc.in in the device folder (see DeviceFiles) holds the cards in the slots, in
 * SmartCard's lines, each starting with "card SLOT ATR" (ATR hex). A card is in its slot while its
 * lines stay in the file; APDUs are answered by SmartCard.
 */
public class IccManager {
    private int slot = -1;
    private boolean active;

    public int open(byte slot, byte cardType, byte volt) {
        if (slot < 0 || slot > 8) {
            return -1;
        }
        this.slot = slot;
        return 0;
    }

    /** 0 when a card is in the slot. */
    public int detect() {
        return card() != null ? 0 : -1;
    }

    /** Powers the card up: its ATR in atr (when given); returns the ATR's length. */
    public int activate(byte[] atr) {
        SmartCard card = card();
        if (card == null) {
            return -1;
        }
        byte[] a = SmartCard.HEX.parseHex(card.fields[2]);
        if (atr != null) {
            System.arraycopy(a, 0, atr, 0, Math.min(a.length, atr.length));
        }
        card.reset();
        active = true;
        return a.length;
    }

    /** The answer, data then status word, in out and the status word in sw; returns the answer's length. */
    public int apduTransmit(byte[] apdu, int len, byte[] out, byte[] sw) {
        SmartCard card = card();
        if (card == null || !active) {
            return -1;
        }
        byte[] r = card.transmit(java.util.Arrays.copyOf(apdu, len));
        if (r.length > out.length) {
            return -1;
        }
        System.arraycopy(r, 0, out, 0, r.length);
        System.arraycopy(r, r.length - 2, sw, 0, 2);
        return r.length;
    }

    public int deactivate() {
        active = false;
        return 0;
    }

    public int close() {
        active = false;
        slot = -1;
        return 0;
    }

    private SmartCard card() {
        for (SmartCard card : SmartCard.read("icc.in")) {
            if (slot >= 0 && card.fields[1].equals(String.valueOf(slot))) {
                return card;
            }
        }
        return null;
    }
}
