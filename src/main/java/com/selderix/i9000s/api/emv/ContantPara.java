package com.selderix.i9000s.api.emv;

/**
 * The EMV kernel API's constants: what a parameter update does, and which reader the card is in.
 */
public class ContantPara {

    public enum Operation {
        ADD, CLEAR, CLEAR_EMV_AID, CLEAR_NFC_AID
    }

    /** ICC: the IC (contact) slot; PICC: the contactless field. */
    public enum CardSlot {
        ICC, PICC
    }
}
