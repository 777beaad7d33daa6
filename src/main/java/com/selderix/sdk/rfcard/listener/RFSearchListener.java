package com.selderix.sdk.rfcard.listener;

import com.selderix.sdk.rfcard.utils.CardInfo;

/** What RFCardHandlerImpl.searchCard reports: a card in the field, or a failure such as several cards. */
public interface RFSearchListener {
    /** cardType is an RFCardType class; uid the card's UID. */
    void onCardPass(int cardType, byte[] uid, CardInfo cardInfo);

    void onFail(int error, String message);
}
