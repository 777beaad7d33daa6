package com.selderix.sdk.rfcard.utils;

/** A card found in the RF field: the reader's mode, the card's SAK, UID and ATQA. */
public class CardInfo {
    public byte MODE;
    public byte SAK;
    public byte[] UID;
    public byte[] ATQA;
}
