package com.selderix.sdk.rfcard.utils;

/**
 * The class of a card in the RF field, from its SAK, ATQA (as the card sends it, low byte first)
 * and the reader's mode ('A' or 'B'). The classes are the drivers that RFCardHandlerImpl.activate
 * accepts: S50 (MIFARE Classic 1K), S70 (Classic 4K), PRO (type A processor card), CPU (type B).
 */
public class RFCardType {
    public static final int UNKNOWN = -1;
    public static final int S50 = 1;
    public static final int S70 = 2;
    public static final int PRO = 3;
    public static final int CPU = 4;

    public static int getCardType(byte sak, byte atqa0, byte atqa1, byte mode) {
        if (mode == 'B') {
            return CPU;
        }
        if ((sak & 0x20) != 0) {
            return PRO; // ISO 14443-4 compliant
        }
        if ((sak & 0x08) != 0) {
            // Classic: SAK bit 5 or an ATQA of 0002 marks the 4K card
            return (sak & 0x10) != 0 || (atqa0 & 0x0F) == 0x02 ? S70 : S50;
        }
        return UNKNOWN; // e.g. Ultralight (SAK 00)
    }
}
