package android.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in helper shared by the card reader stand-ins (not firmware): a card as a user writes it in
 * a reader's input file in the device folder (icc.in, picc.in). Its lines (hex without spaces,
 * lines starting with # are comments):
 *   card ...              starts a card; the words after "card" are the reader's (see IccManager, PiccManager)
 *   file ID [DATA]        a file: ID is its FID, SFI (one byte) or application name (AID); DATA its content
 *   record DATA           the next record (1, 2, ...) of the last file
 *   block N DATA          M1 block N (16 bytes)
 * The card answers SELECT by ID (A4), READ BINARY at offset P1P2 (B0) and READ RECORD P1 of the
 * selected file or of the file named by the SFI in P2 (B2) from these files, with ISO 7816-4 status
 * words. A card whose card line is read again is the same card: it keeps its state (selected file,
 * blocks written) for the stand-in's life.
 */
public class SmartCard {
    static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final Map<String, SmartCard> KNOWN = new HashMap<>();

    /** The card line's words, "card" first. */
    public final String[] fields;
    public final Map<Integer, byte[]> blocks = new HashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, List<byte[]>> records = new HashMap<>();
    private String selected;

    private SmartCard(String[] fields) {
        this.fields = fields;
    }

    /** The cards that the input file holds now. */
    public static synchronized List<SmartCard> read(String inputName) {
        List<SmartCard> cards = new ArrayList<>();
        SmartCard card = null;
        boolean fresh = false;
        String file = null;
        for (String line : DeviceFiles.lines(inputName)) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("card")) {
                fresh = !KNOWN.containsKey(line.trim());
                card = KNOWN.computeIfAbsent(line.trim(), k -> new SmartCard(w));
                cards.add(card);
            } else if (card != null && fresh && w[0].equals("file")) {
                file = w[1].toUpperCase();
                card.files.put(file, w.length > 2 ? HEX.parseHex(w[2]) : new byte[0]);
                card.records.put(file, new ArrayList<>());
            } else if (card != null && fresh && w[0].equals("record") && file != null) {
                card.records.get(file).add(HEX.parseHex(w[1]));
            } else if (card != null && fresh && w[0].equals("block")) {
                card.blocks.put(Integer.parseInt(w[1]), HEX.parseHex(w[2]));
            }
        }
        return cards;
    }

    /** A power-up or activation: no file is selected. */
    public void reset() {
        selected = null;
    }

    /** The card's answer to the command APDU: response data followed by the status word. */
    public synchronized byte[] transmit(byte[] apdu) {
        if (apdu.length < 4) {
            return answer(null, 0x6700);
        }
        int p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        int le = apdu.length == 5 ? apdu[4] & 0xFF : 0;
        switch (apdu[1] & 0xFF) {
            case 0xA4:
                if (apdu.length < 5 + lc) {
                    return answer(null, 0x6700);
                }
                String id = HEX.formatHex(apdu, 5, 5 + lc);
                if (!files.containsKey(id)) {
                    return answer(null, 0x6A82);
                }
                selected = id;
                return answer(null, 0x9000);
            case 0xB0:
                if (selected == null) {
                    return answer(null, 0x6986);
                }
                byte[] data = files.get(selected);
                int offset = (p1 & 0x7F) << 8 | p2;
                if (offset > data.length) {
                    return answer(null, 0x6B00);
                }
                int n = le == 0 ? data.length - offset : Math.min(le, data.length - offset);
                return answer(Arrays.copyOfRange(data, offset, offset + n), 0x9000);
            case 0xB2:
                String file = (p2 >> 3) != 0 ? String.format("%02X", p2 >> 3) : selected;
                if (file == null) {
                    return answer(null, 0x6986);
                }
                if (!files.containsKey(file)) {
                    return answer(null, 0x6A82);
                }
                List<byte[]> recs = records.get(file);
                if (p1 < 1 || p1 > recs.size()) {
                    return answer(null, 0x6A83);
                }
                return answer(recs.get(p1 - 1), 0x9000);
            default:
                return answer(null, 0x6D00);
        }
    }

    private static byte[] answer(byte[] data, int sw) {
        byte[] r = Arrays.copyOf(data == null ? new byte[0] : data, (data == null ? 0 : data.length) + 2);
        r[r.length - 2] = (byte) (sw >> 8);
        r[r.length - 1] = (byte) sw;
        return r;
    }
}
